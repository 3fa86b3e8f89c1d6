/*
 * Builds a GradientDrawable drawn as a ring and sets the ring's inner radius, thickness and their
 * ratios by writing private fields of the drawable's nested GradientState class through
 * reflection. The nested class is looked up once by simple name and cached; each setter then
 * resolves its field by name and writes it on the object returned by getConstantState.
 */
package com.welbebex.android.qbook.views;

import android.graphics.drawable.GradientDrawable;

import java.lang.reflect.Field;

public class RingGradientDrawable extends GradientDrawable {
    private Class<?> gradientStateClass;

    public RingGradientDrawable(int innerRadius, int thickness, float innerRadiusRatio, float thicknessRatio) {
        // Colors are null here, so only the ring geometry is configured.
        this(Orientation.TOP_BOTTOM, null, innerRadius, thickness, innerRadiusRatio, thicknessRatio);
    }

    public RingGradientDrawable(Orientation orientation, int[] colors) {
        super(orientation, colors);
        this.setShape(RING);
    }

    public RingGradientDrawable(Orientation orientation, int[] colors, int innerRadius, int thickness, float innerRadiusRatio, float thicknessRatio) {
        this(orientation, colors);

        // All four writes share one try, so the first failure skips the remaining ones and leaves
        // those fields unchanged; the error is only printed.
        try {
            this.setStateInnerRadius(innerRadius);
            this.setStateThickness(thickness);
            this.setStateInnerRadiusRatio(innerRadiusRatio);
            this.setStateThicknessRatio(thicknessRatio);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private Class<?> findGradientStateClass() {
        // Matches nested classes by simple name and throws RuntimeException when none is called
        // GradientState.
        for (Class c : GradientDrawable.class.getDeclaredClasses()) {
            String simpleName = c.getSimpleName();
            if (simpleName.equals("GradientState")) {
                return c;
            }
        }

        throw new RuntimeException("GradientState could not be found in current GradientDrawable implementation");
    }

    private Field reflectField(Class<?> target, String fieldName) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that class itself and throws
        // NoSuchFieldException otherwise; setAccessible lets private fields be written.
        Field field = target.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    public void setStateInnerRadiusRatio(float innerRadiusRatio) throws IllegalAccessException, NoSuchFieldException {
        if (gradientStateClass == null) {
            gradientStateClass = this.findGradientStateClass();
        }

        Field innerRadiusRatioField = reflectField(gradientStateClass, "mInnerRadiusRatio");
        // setFloat needs the returned state object to be an instance of the found class; otherwise
        // it throws IllegalArgumentException.
        ConstantState constantState = this.getConstantState();
        innerRadiusRatioField.setFloat(constantState, innerRadiusRatio);
    }

    public void setStateInnerRadius(int innerRadius) throws IllegalAccessException, NoSuchFieldException {
        if (gradientStateClass == null) {
            gradientStateClass = this.findGradientStateClass();
        }

        Field innerRadiusField = reflectField(gradientStateClass, "mInnerRadius");
        ConstantState constantState = this.getConstantState();
        innerRadiusField.setInt(constantState, innerRadius);
    }

    public void setStateThicknessRatio(float thicknessRatio) throws IllegalAccessException, NoSuchFieldException {
        if (gradientStateClass == null) {
            gradientStateClass = this.findGradientStateClass();
        }

        Field thicknessRatioField = reflectField(gradientStateClass, "mThicknessRatio");
        ConstantState constantState = this.getConstantState();
        thicknessRatioField.setFloat(constantState, thicknessRatio);
    }

    public void setStateThickness(int thickness) throws IllegalAccessException, NoSuchFieldException {
        if (gradientStateClass == null) {
            gradientStateClass = this.findGradientStateClass();
        }

        Field thicknessField = reflectField(gradientStateClass, "mThickness");
        ConstantState constantState = this.getConstantState();
        thicknessField.setInt(constantState, thickness);
    }
}
