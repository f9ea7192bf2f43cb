/*
 * An ImageView that tints its image with a color-state-list color filter, using the color that
 * matches the view's current drawable state. The tint comes from the layout attributes when the
 * view is built and can later be replaced through setImageTintList. When the drawable state
 * changes and the list varies by state, the tint is applied again. The blend mode starts as SRC_IN
 * and changes only through setImageTintList.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint, and applyTint and drawableStateChanged then do nothing.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.loadAttributes(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // If no state in the list matches, getColorForState returns the default color 0.
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        if (context != null) {
            try {
                // A resource id for the tint attribute goes through AppCompatResources so
                // color-state-list XML resolves; otherwise the raw color value is read.
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                // The typed array is recycled once the list has been read, and the tint is applied
                // only after that.
                typedArray.recycle();
                this.applyTint();
            }
            catch (Resources.NotFoundException notFoundException) {
                // Tint resource missing: the view stays untinted.
            }
        }
    }

    /**
     * The list and mode are stored before the null check. A null list clears the filter, but the
     * given mode stays stored for later tints.
     */
    public final void setImageTintList(ColorStateList colorStateList, PorterDuff.Mode mode) {
        this.tintList = colorStateList;
        this.tintMode = mode;
        if (colorStateList != null) {
            super.setColorFilter(colorStateList.getColorForState(this.getDrawableState(), 0), mode);
            this.invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives the same color in every state, so it is not applied again here.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }
    }
}
