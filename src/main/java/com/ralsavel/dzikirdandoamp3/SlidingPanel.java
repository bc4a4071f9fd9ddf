/*
 * A LinearLayout whose animation duration comes from XML attributes and which loads a fade
 * animation when it is built. Its listener hides the panel once an animation it is attached to
 * ends. A nested SavedState carries one int alongside the base view state through a Parcel.
 */
package com.ralsavel.dzikirdandoamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int animationDuration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// 300 is used when panelAnimationDuration is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
		this.animationDuration = a.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
         
        // The duration must be read before recycling, because the TypedArray goes back to a shared
        // pool and cannot be read afterwards.
        a.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

	/**
	 * Holds one int after the superclass state, so the read order in the Parcel constructor must
	 * match the write order in writeToParcel.
	 */
	static class SavedState extends View.BaseSavedState
	{
		int savedValue;

		private SavedState(Parcel in)
		{
			super(in);
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// Setting GONE once the animation finishes takes the panel out of layout, so it uses
			// no space and gets no touches; the start and repeat callbacks do nothing.
			setVisibility(GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
			
		}

		@Override
		public final void onAnimationStart(Animation animation)
		{
		}
	};
}
