/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio, optionally
 * limited to a fraction of a chosen ancestor's size. The constructor reads a flag attribute, an
 * ancestor id and two ratios from styled attributes. onMeasure takes the spec sizes minus padding,
 * shrinks them to the ancestor fraction if one is set, then builds exact width and/or height specs
 * from the drawable's intrinsic size before handing off to ImageView's own measuring.
 */
package com.soltevo.moha_lasquale;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Bits of the flag attribute at index 0; a value of 3 sets both bits and matches in both
	 * directions.
	 */
	private static final int _MATCH_WIDTH = 1;
	private static final int _MATCH_HEIGHT = 2;
	private final double heightRatio;
	private final boolean matchHeight;
	private final boolean matchWidth;
	private final int parentId;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Attribute indices read below are 0 for the flag, 1 for the height ratio, 2 for the
		// ancestor id and 3 for the width ratio.
		TypedArray typedarray = context.obtainStyledAttributes(attrs, AppResources.Styleable.AspectRatioImageView, defStyle, 0);
		if((typedarray.getInt(0, 0) & _MATCH_WIDTH) == _MATCH_WIDTH)
			matchWidth = true;
		else
			matchWidth = false;
		if((typedarray.getInt(0, 0) & _MATCH_HEIGHT) == _MATCH_HEIGHT)
			matchHeight = true;
		else
			matchHeight = false;
		parentId = typedarray.getResourceId(2, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 onMeasure skips the ancestor lookup
		// even if an ancestor id is set.
		widthRatio = typedarray.getFloat(3, 1.0F);
		heightRatio = typedarray.getFloat(1, 1.0F);
		typedarray.recycle();
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		int widthMode           = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode          = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize       = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize      = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth        = getPaddingLeft() + getPaddingRight();
		int paddingHeight       = getPaddingTop() + getPaddingBottom();
		double width            = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height           = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;


		// Limit the available size to a fraction of the size of the given ancestor view
		if((parentId != View.NO_ID) && ((widthRatio != 1.0D) || (heightRatio != 1.0D)))
		{
			// Walks up to the first ancestor with the configured id; if none matches, the sizes
			// stay as given.
			ViewParent viewparent = getParent();
			while(viewparent != null)
			{
				final View view = (View)viewparent;
				if(view.getId() == parentId)
				{
					ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
					if(layoutparams != null)
					{
						// A fixed layout size takes priority over the measured size. For example,
						// an ancestor width of 400, a widthRatio of 0.5 and 20 of horizontal
						// padding give a limit of 180. A limit of zero or below is ignored, and a
						// limit can only shrink the size.
						int parentWidth = layoutparams.width > 0 ? layoutparams.width : view.getMeasuredWidth();
						double width1 = parentWidth * widthRatio - paddingWidth;
						double height1;

						if(layoutparams.height > 0)
							height1 = layoutparams.height * heightRatio - paddingHeight;
						else
						{
							int i1 = view.getMeasuredHeight();
							height1 = i1 * heightRatio - paddingHeight;
						}
						if((width1 > 0.0D) && (width > width1))
							width = width1;
						if((height1 > 0.0D) && (height > height1))
							height = height1;
					}
					break;
				}
				viewparent = viewparent.getParent();
			}
		}


		Drawable drawable = getDrawable();
		if(drawable != null)
			if(matchWidth && matchHeight)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
				{
					// Fits the drawable inside both limits. For example, a 200x100 drawable in a
					// 300x300 space gives scale min(1.5, 3) = 1.5, so 300x150 plus padding; adding
					// 0.5 before truncating rounds to the nearest pixel.
					double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * scale) + 0.5D) + paddingWidth, MeasureSpec.EXACTLY),
					                MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * scale) + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					// Drawables without an intrinsic size report -1 and fall back to normal
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(matchWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if(intrinsicWidth > 0.0D)
				{
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// Keeps the incoming width spec and forces the height to the drawable's ratio;
					// for example, a width of 300 with a 200x100 drawable gives a height of 150
					// plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5D + ((width * intrinsicHeight) / intrinsicWidth)) + paddingHeight,
					                                                              MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(matchHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicHeight > 0.0D)
				{
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirrors the width case: the height spec is kept, and the width is the
					// available height times the drawable's width-to-height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5D + ((height * intrinsicWidth) / intrinsicHeight)) + paddingWidth, MeasureSpec.EXACTLY),
					                heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
	}
}
