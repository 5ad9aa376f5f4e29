/*
 * A compound view with six buttons that set a score from 0 to 5, and an image that shows the
 * current score. Each button stores its score through setRating, which clamps the value and swaps
 * the image. Callers read the score back with getRating.
 */
package com.lorvifen.AnywhereCare.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvifen.AnywhereCare.R;

public class RatingView extends LinearLayout
{
    /**
     * Current score, 0 to 5; it stays 0 until a button is tapped or setRating is called, and the
     * image keeps its layout default until then.
     */
    private int _rating;
    private ImageView _ratingImageView;

    public RatingView(Context context)
    {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Inflates into this layout itself, so the ids looked up below are children of this view.
        inflate(getContext(), R.layout.rating_view, this);

        _ratingImageView = findViewById(R.id.img_rating);

        connectButton(R.id.btn_rating_0, 0);
        connectButton(R.id.btn_rating_1, 1);
        connectButton(R.id.btn_rating_2, 2);
        connectButton(R.id.btn_rating_3, 3);
        connectButton(R.id.btn_rating_4, 4);
        connectButton(R.id.btn_rating_5, 5);
    }

    private void connectButton(int buttonID, final int rating)
    {
        findViewById(buttonID).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                setRating(rating);
                updateUI();
            }
        });
    }

    public int getRating()
    {
        return _rating;
    }

    /**
     * Out-of-range values are clamped, so setRating(7) stores 5 and setRating(-2) stores 0; this
     * keeps _rating a valid index for updateUI.
     */
    public void setRating(int rating)
    {
        if (rating < 0)
        {
            rating = 0;
        }
        else if (rating > 5)
        {
            rating = 5;
        }
        _rating = rating;
        updateUI();
    }

    private void updateUI()
    {
        int[] ratingImages = {
                R.drawable.img_rating_0,
                R.drawable.img_rating_1,
                R.drawable.img_rating_2,
                R.drawable.img_rating_3,
                R.drawable.img_rating_4,
                R.drawable.img_rating_5
        };

        // Indexes the array by score, so a score of 3 shows img_rating_3.
        _ratingImageView.setImageResource(ratingImages[_rating]);
    }
}
