/*
 * Stand-in for the platform's control and service lookup of a view. A control's kind comes from
 * metadata.properties ("form.control.key=Label" or a class name), else from the field's type in
 * the entity metadata, else from the platform's usual keys (billlistap, toolbars). A service
 * interface IName is served by kd.bos.mvc.Name, made for the view.
 */
package kd.bos.mvc;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Builds a view's controls and services by reflection. create asks the view for a control kind and
 * falls back to defaultKind. instantiate then builds it with its no-argument constructor: a dotted
 * kind is the full class name, while a bare one such as "Toolbar" is tried under each package of
 * PACKAGES in order, and the first class that loads wins. A kind found nowhere throws
 * IllegalArgumentException; a class that loads but cannot be built throws IllegalStateException.
 */
public final class ControlFactory {

    private static final List<String> PACKAGES = Arrays.asList("kd.bos.form.control", "kd.bos.form.field",
            "kd.bos.form.container", "kd.bos.list", "kd.bos.ext.form.control", "kd.bos.form.control.embedform",
            "kd.bos.ext.hr.ruleengine.controls");

    /** The kinds defaultKind names, made by name below; listed so they are built with the factory. */
    static final Class<?>[] DEFAULT_KINDS = {kd.bos.list.BillList.class, kd.bos.form.control.Toolbar.class,
        kd.bos.form.field.BasedataEdit.class, kd.bos.form.field.MulBasedataEdit.class, kd.bos.form.field.ComboEdit.class,
        kd.bos.form.field.MulComboEdit.class, kd.bos.form.field.DateEdit.class, kd.bos.form.control.EntryGrid.class,
        kd.bos.form.field.TextEdit.class, kd.bos.form.field.FieldEdit.class};

    private ControlFactory() {
    }

    public static Control create(FormView view, String key) {
        String kind = view.controlKind(key);
        if (kind == null) {
            kind = defaultKind(view, key);
        }
        Control control = instantiate(kind);
        control.setView(view, key);
        return control;
    }

    private static String defaultKind(FormView view, String key) {
        if (view instanceof ListView && "billlistap".equals(key)) {
            return "BillList";
        }
        if (view instanceof ListView && "gridview".equals(key)) {
            return "ListGridView";
        }
        if (key.startsWith("toolbar") || key.startsWith("tbmain") || key.endsWith("toolbarap")) {
            return "Toolbar";
        }
        IDataEntityProperty property = view.getModel() == null ? null : view.getModel().getDataEntityType().findProperty(key);
        if (property == null) {
            return "Control";
        }
        switch (property.getTypeName()) {
            case "basedata":
                return "BasedataEdit";
            case "mulbasedata":
                return "MulBasedataEdit";
            case "combo":
                return "ComboEdit";
            case "mulcombo":
                return "MulComboEdit";
            case "date":
                return "DateEdit";
            case "entry":
                return "EntryGrid";
            case "text":
                return "TextEdit";
            default:
                return "FieldEdit";
        }
    }

    private static Control instantiate(String kind) {
        for (String name : kind.contains(".") ? Arrays.asList(kind) : prefixed(kind)) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control kind " + kind);
    }

    private static List<String> prefixed(String kind) {
        String[] names = new String[PACKAGES.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = PACKAGES.get(i) + "." + kind;
        }
        return Arrays.asList(names);
    }

    public static Object service(FormView view, Class<?> type) {
        String simple = type.getSimpleName().startsWith("I") ? type.getSimpleName().substring(1) : type.getSimpleName();
        try {
            return Class.forName("kd.bos.mvc." + simple).getConstructor(FormView.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + type.getName(), e);
        }
    }
}
