/*
 * Shows one image downloaded with Volley from the URL passed in the fragment arguments. The
 * loading text is hidden once the bitmap arrives, or replaced by a failure message if the request
 * errors. When the arguments also carry a share link, tapping the image opens that link through an
 * ACTION_VIEW intent. onCreateView must run first, because it looks up the image and text views
 * that the later callbacks write to.
 */
package com.sollario.infinity.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.location.models.PS_PushContent;

public class ImageFragment extends Fragment {

    private ImageView mImage;
    private TextView mTextView;
	private PS_PushContent mContent;
	private String mShareLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.image_fragment, container, false);
        mImage = (ImageView)v.findViewById(R.id.image_fragment_imageview);  
        mTextView = (TextView)v.findViewById(R.id.loading_text);    
        return v;   
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The content object holds the image URL as its value; type and caption are always set to
        // empty strings here.
        mContent = new PS_PushContent();
        mContent.type = "";
        mContent.value = getArguments().getString(this.getString(R.string.key_pushcontent));        
        
        // The click listener is set only when the share-link key is present, so without it the
        // image does nothing when tapped.
        if(getArguments().containsKey(this.getString(R.string.key_pushsharelink))) {
        	mShareLink = getArguments().getString(this.getString(R.string.key_pushsharelink));
        	mImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openShareLink();
				}
			});
        }
        
        mContent.caption = "";
    
        // Volley
        ImageRequest request = new ImageRequest(mContent.value, 
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        mImage.setImageBitmap(bitmap);
                        mTextView.setVisibility(View.GONE);
                    }  
                }, 0, 0, null, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	mTextView.setText("Failed to load!");
                    }
                });
   
        // Passing 0 for both maximum width and height means the bitmap is decoded without a size
        // limit; the request then runs on the app's shared queue.
        RequestQueueSingleton.getInstance().addToRequestQueue(request);   

    }

	/**
	 * Exceptions from a malformed link or from having no activity to handle it are caught and
	 * printed, so a bad tap leaves the screen unchanged.
	 */
	protected void openShareLink() {
		try {
			Intent loadUrlIntent = new Intent(Intent.ACTION_VIEW);
			loadUrlIntent.setData(Uri.parse(mShareLink));
			getActivity().startActivity(loadUrlIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

}
