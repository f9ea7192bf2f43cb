/*
 * Sizes an image view so its drawable keeps its aspect ratio, using attributes read once in the
 * constructor. The fit bits choose whether the width, the height or both are derived from the
 * drawable's intrinsic size. An optional ancestor id with width and height fractions can shrink
 * the space available. onMeasure works out the content space as the spec sizes less padding, caps
 * it by the ancestor's size, builds EXACTLY specs from the drawable and hands them to ImageView's
 * own measuring. With no drawable, no fit bits or no positive intrinsic size, it measures as a
 * plain ImageView.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean fitWidth, fitHeight;
	/**
	 * Resource id of an ancestor whose size caps this view; -1 when the attribute is absent.
	 */
	private final int ratioParentId;
	/**
	 * Fractions of that ancestor's width and height; each defaults to 1.0.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Every value is copied into a final field before recycle, because the TypedArray must not
		// be read after it is recycled.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The fit attribute is a bit set: 1 fits the width, 2 fits the height.
		fitWidth		= ((arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		fitHeight		= ((arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		ratioParentId	= arr.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio		= arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio		= arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode			= MeasureSpec.getMode(widthMeasureSpec),
			heightMode			= MeasureSpec.getMode(heightMeasureSpec);
		int w					= MeasureSpec.getSize(widthMeasureSpec),
			h					= MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPaddings	= getPaddingLeft() + getPaddingRight();
		int verticalPaddings	= getPaddingTop() + getPaddingBottom();

		// Content space the parent allows: the spec size minus padding on that axis.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;

		// Ancestors are searched only when an id is set and at least one fraction differs from
		// 1.0. With both fractions at 1.0, the ancestor is ignored even if an id is given.
		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// Climbs until the id matches, stopping at the first match, or until a parent is not a
			// View.
			while (parent != null)
			{
				if (parent.getId() == ratioParentId)
				{
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null)
					{
						// A fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are negative,
						// so the last measured width is used instead. Example: width 600, fraction
						// 0.5 and 20 px of padding give a cap of 280.
						double parentMaxWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
						parentMaxWidth = parentMaxWidth * widthRatio - horizontalPaddings;

						double parentMaxHeight =
							layoutParams.height > 0
								? layoutParams.height * heightRatio - verticalPaddings
								: parent.getMeasuredHeight() * heightRatio - verticalPaddings;

						// A cap only ever narrows the space. Non-positive caps, such as an
						// ancestor not yet measured, are ignored.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth)
							maxWidth = parentMaxWidth;
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight)
							maxHeight = parentMaxHeight;
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (fitWidth && fitHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth(),
					   drawableHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, which falls through to plain
				// measuring.
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					// The smaller scale makes the image fit both bounds. Example: 400x300 space
					// and a 200x100 drawable give min(2.0, 3.0) = 2.0, so 400x200 content plus
					// padding.
					double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
					int roundedWidth = (int) (drawableWidth * scale + 0.5),
						roundedHeight = (int) (drawableHeight * scale + 0.5);

					roundedWidth += horizontalPaddings;
					roundedHeight += verticalPaddings;

					super.onMeasure(MeasureSpec.makeMeasureSpec(roundedWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(roundedHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0)
				{
					double drawableHeight = drawable.getIntrinsicHeight();
					// Height follows from the available width and the width spec passes through
					// unchanged. Example: 300 px of width and a 200x100 drawable give 150 plus
					// vertical padding.
					int heightSpec = MeasureSpec.makeMeasureSpec(
							(int) (maxWidth * drawableHeight / drawableWidth + 0.5) + verticalPaddings, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight)
			{
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0)
				{
					double drawableWidth = drawable.getIntrinsicWidth();
					// Width follows from the available height. Example: 150 px of height and a
					// 200x100 drawable give 300 plus horizontal padding.
					int widthSpec = MeasureSpec.makeMeasureSpec(
							(int) (maxHeight * drawableWidth / drawableHeight + 0.5) + horizontalPaddings, MeasureSpec.EXACTLY);
					super.onMeasure(widthSpec, heightMeasureSpec);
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
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
