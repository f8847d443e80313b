/*
 * Stand-in for the platform's direction in which a floating form opens beside its target control.
 */
package kd.bos.form;

public enum FloatingDirection {
    LeftTop, LeftCenter, LeftBottom, RightTop, RightCenter, RightBottom, TopLeft, TopCenter, TopRight, BottomLeft,
    BottomCenter, BottomRight
}
