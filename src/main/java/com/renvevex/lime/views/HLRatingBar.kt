/*
 * A five-star rating control built entirely in code. During init it creates five clickable stars
 * chained across the ConstraintLayout, then places "poor" and "excellent" labels beneath the first
 * and last stars. A click maps the star's view id back to a zero-based index from 0 to 4. That
 * index is assigned to selectedPosition, whose setter fills every star up to and including it, and
 * is then forwarded to selectionListener.
 */
package com.renvevex.lime.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvevex.lime.R

class HLRatingBar(context: Context, attributeSet: AttributeSet?): ConstraintLayout(context, attributeSet), View.OnClickListener {
    interface HLRatingBarSelectionListener {
        fun onSelectionMade(rating: Int)
    }

    /**
     * This must be assigned before the first star click, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: HLRatingBarSelectionListener
    private val images = mutableListOf<AppCompatImageView>()
    /**
     * The initializer does not run the setter, so all stars start outlined. A value of 2 fills
     * stars 0 to 2. Values of 4 or more fill all five, and negative values fill none.
     */
    var selectedPosition: Int = 0
        set(value) {
            field = value
            for(i in 0..4) {
                if (i <= value) {
                    images[i].setImageResource(R.drawable.ic_survey_star_24)
                } else {
                    images[i].setImageResource(R.drawable.ic_survey_star_border_24)
                }
            }
        }

    init {
        setup()
    }

    private fun setup() {
        setupStars()
        setupLabels()
    }

    /**
     * All five views and their ids are created before any constraints are set, because each middle
     * star needs the id of the star after it.
     */
    private fun setupStars() {
        for (i in 0..4) {
            val imageView = AppCompatImageView(context)
            imageView.adjustViewBounds = true
            imageView.setImageResource(R.drawable.ic_survey_star_border_24)
            imageView.id = View.generateViewId()
            imageView.setOnClickListener(this)
            images.add(imageView)
        }

        for (i in 0..4) {
            val view = images[i]
            val viewParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    resources.getDimension(R.dimen.call_quality_star_height).toInt())

            viewParams.topToTop = LayoutParams.PARENT_ID
            viewParams.horizontalBias = 0.5F

            // The first star is pinned to the parent's start and the last to its end, and each
            // middle star sits between its neighbours, forming a horizontal chain.
            when (i) {
                0 -> {
                    viewParams.startToStart = LayoutParams.PARENT_ID
                }
                4 -> {
                    viewParams.endToEnd = LayoutParams.PARENT_ID
                }
                else -> {
                    viewParams.startToEnd = images[i - 1].id
                    viewParams.endToStart = images[i + 1].id
                }
            }

            view.layoutParams = viewParams
            addView(view)
        }
    }

    /**
     * This must run after setupStars, because first() and last() throw on an empty list.
     */
    private fun setupLabels() {
        val poorLabel = TextView(context)
        val excellentLabel = TextView(context)
        poorLabel.text = context.getString(R.string.call_quality_rating_poor)
        excellentLabel.text = context.getString(R.string.call_quality_rating_excellent)

        val poorParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)

        poorParams.startToStart = images.first().id
        poorParams.topToBottom = images.first().id
        poorParams.marginStart = resources.getDimension(R.dimen.call_quality_label_margin).toInt()
        val excellentParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)

        excellentParams.endToEnd = images.last().id
        excellentParams.topToBottom = images.last().id
        excellentParams.marginEnd = resources.getDimension(R.dimen.call_quality_label_margin).toInt()
        poorLabel.layoutParams = poorParams
        excellentLabel.layoutParams = excellentParams

        addView(poorLabel)
        addView(excellentLabel)
    }

    /**
     * Returns -1 for any id that does not belong to a star.
     */
    private fun getViewLocationFromId(id: Int): Int {
        for (i in 0..4) {
            if (images[i].id == id) {
                return i
            }
        }

        return -1
    }

    override fun onClick(v: View?) {
        // A null view, or a view that is not a star, gives -1 and the click is ignored.
        val whichView = v?.id?.let { getViewLocationFromId(it) } ?: (-1)

        if (whichView != -1) {
            selectedPosition = whichView
            sendRatingToServer(whichView)
        }
    }

    /**
     * Nothing is sent from here; the zero-based index is only passed to the listener.
     */
    private fun sendRatingToServer(rating: Int) {
        selectionListener.onSelectionMade(rating)
    }
}
