package zzscratch;
import org.junit.Test;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
public class B1ScratchTest extends kd.wtc.wtp.formplugin.HostTest {
  @Test public void t() {
    FormShowParameter p = new FormShowParameter(); p.setFormId("wtp_attfilebaseadjust");
    FormView v = host.open(p);
    host.setValue(v, "bsed", new java.util.Date(120,0,15));
    Object d = v.getModel().getDataEntity().getDate("bsed");
    System.out.println("CLASS " + d.getClass() + " " + d);
  }
}
