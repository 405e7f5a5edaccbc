/*
 * Shows a lesson collection as a card with an image, a title and a row of class-type icons.
 * Construction inflates the card layout into this view and caches its widgets. setServices must be
 * called before setCollection, because fillViews asks the lesson service held in services to load
 * the image. Each setCollection call rebuilds every part of the card from the given collection.
 */
package com.lorbelix.lorbelix_android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.utils.ResourceSelectionHelper;

public class CollectionCardView extends FrameLayout {
    private ImageView collectionImage;
    private TextView collectionTitle;
    private LinearLayout collectionImageContainer;
    private LessonCollection collection;
    /**
     * Stays null until setServices is called; fillViews dereferences it.
     */
    private Services services;

    public CollectionCardView(Context context) {
        super(context);
        init();
    }

    public CollectionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectionCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_collection_card, this);
        collectionImage = (ImageView) findViewById(R.id.collection_card_image);
        collectionTitle = (TextView) findViewById(R.id.collection_card_title);
        collectionImageContainer = (LinearLayout) findViewById(R.id.collection_card_type_image_container);
    }

    public void setCollection(LessonCollection collection) {
        this.collection = collection;
        fillViews();
    }

    private void fillViews() {
        services.getLessonService().getCollectionImage(collection, collectionImage);
        collectionTitle.setText(collection.getName());
        // Clears the icons left by an earlier setCollection call so they are not added again.
        collectionImageContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Margins are in pixels. The one params object is shared by every icon, so each icon gets
        // the same 15-pixel left gap.
        params.setMargins(15,0,0,0);
        // Adds one icon per resource id the helper picks for the collection's class types; an
        // empty result leaves the row empty.
        for (Integer resourceId: ResourceSelectionHelper.getCollectionImageResources(collection.getClassTypes())) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(resourceId);
            image.setLayoutParams(params);
            collectionImageContainer.addView(image);
        }
    }

    public void setServices(Services services) {
        this.services = services;
    }

}
