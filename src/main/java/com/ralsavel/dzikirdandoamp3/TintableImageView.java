/*
 * An ImageView that tints its drawable with a color from a ColorStateList given by the tintColor
 * attribute. The tint is applied as a color filter in SRC_IN mode. The list is read at
 * construction and applied at once, then applied again on each drawable state change when the list
 * is stateful, so the tint follows states such as pressed.
 */
package com.ralsavel.dzikirdandoamp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    /**
     * The colors used in tinting
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);

    }

    private void applyTint()
    {
        if (tintList != null)
        {
            // Takes the color that matches the current drawable state, falling back to 0
            // (transparent) when no state matches.
            int targetColor = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(targetColor, tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // If a color resource cannot be found, the exception is swallowed and tintList stays null,
        // leaving the image untinted.
        try
        {
            if (context != null)
            {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id is tried first so that selector resources load through AppCompat.
                // Otherwise the attribute is read as a direct color, which gives null when it is
                // absent.
                int tintResource = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                if (tintResource != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, tintResource);
                }
                else
                {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
                }
                a.recycle();
                applyTint();
            }
        }
		catch (Resources.NotFoundException e) {
		}
    }

    @Override
    protected void drawableStateChanged()
	{
        super.drawableStateChanged();
        // A stateless list yields the same color in every state, so reapplying it is skipped.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
