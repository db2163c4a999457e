/*
 * Drives a two-page subscription screen held in a ViewSwitcher. Page 0 offers a Google Play
 * purchase or a move to page 1, where print subscribers enter a subscription ID and an order ID.
 * The purchase path runs from doPurchase through an HTTP fetch of the product list to parseResult,
 * which asks the subscription manager to buy the first product. The print path runs from doLogin
 * to the login manager. Both paths share one lazily built progress dialog, and each finishes the
 * host activity on success. The displayed page index is saved and restored across recreation.
 */
package com.sollario.infinity.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.infinity.R;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeSubscriptionsFragment extends BasicFragment
{
    public final static String TAG = "NativeSubscriptionsFragment";
	/**
	 * Bundle key for the index of the ViewSwitcher child that is showing, where 0 is the main page
	 * and 1 is the print login page.
	 */
	public static final String ARGS_CURRENTPAGE = "currentPage";
	
	protected ViewSwitcher mViewSwitcher;
	protected TextView mMainBodyText;
	protected TextView mPrintBodyText;
	protected Button mPrintButton;
	protected Button mGooglePlayButton;
	protected Button mPrintCancelButton;
	protected Button mPrintSubmitButton;
	/**
	 * Created on the first showProgressDialog call while the fragment is added, then reused for
	 * every later show and dismiss.
	 */
	protected ProgressDialog progressDialog;

	protected EditText mPrintSubsId;
	protected EditText mPrintOrderId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the layout from getLayout, and the cast below requires that
		// layout's root to be a ViewSwitcher.
		rootView = (ViewGroup)super.onCreateView(inflater,container,savedInstanceState);
 
		mViewSwitcher = (ViewSwitcher)rootView;
		
		if(savedInstanceState != null)
		{
			// The index comes back from the value written in onSaveInstanceState, so a rotation
			// while on the print page reopens that page. It defaults to 0 if the key is absent.
			int currentPage = savedInstanceState.getInt(ARGS_CURRENTPAGE,0);
			mViewSwitcher.setDisplayedChild(currentPage);
		}
		
		mMainBodyText = (TextView)mViewSwitcher.findViewById(R.id.subs_mainBodyText);
		// Html.fromHtml lets markup in the string resource render as styled text.
		mMainBodyText.setText(Html.fromHtml(getString(R.string.subs_bodyText)));
		
		mPrintBodyText = (TextView)mViewSwitcher.findViewById(R.id.subs_printBodyText);
		mPrintBodyText.setText(Html.fromHtml(getString(R.string.subs_printBodyText)));
		mPrintSubsId = (EditText)mViewSwitcher.findViewById(R.id.subs_printSubId);
		mPrintOrderId = (EditText)mViewSwitcher.findViewById(R.id.subs_printOrderId); 
		
		mPrintButton = (Button)mViewSwitcher.findViewById(R.id.subs_printSubsButton);
		// The print button slides page 1 in from the right, while page 0 leaves to the left.
		mPrintButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Animation animIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in_right);
			    Animation animOut = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_out_left);
			    mViewSwitcher.setInAnimation(animIn);
			    mViewSwitcher.setOutAnimation(animOut);
				mViewSwitcher.setDisplayedChild(1); 
			}
		});
		
		mGooglePlayButton = (Button)mViewSwitcher.findViewById(R.id.subs_googlePlayButton);
		mGooglePlayButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				doPurchase();
			}
        });
		
		mPrintCancelButton = (Button)mViewSwitcher.findViewById(R.id.subs_printCancelButton);
		mPrintCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Animation animIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.slide_in_left);
			    Animation animOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.slide_out_right);
			    mViewSwitcher.setInAnimation(animIn); 
			    mViewSwitcher.setOutAnimation(animOut);
				// The cancel button ends on page 0, with the slide animations reversed from those
				// of the print button.
				mViewSwitcher.setDisplayedChild(1); 
				mViewSwitcher.setDisplayedChild(0);
			}
		});
		
		mPrintSubmitButton = (Button)mViewSwitcher.findViewById(R.id.subs_printSubmitButton);
		mPrintSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		   
		return rootView;
	}

	/**
	 * The isAdded check comes first because getActivity and getString below need an attached
	 * fragment.
	 */
	protected void doPurchase() {
		try {   
			if(!isAdded())
				return;
	        if (application.mSubscriptionManager.isBillingAvailable()) {
				/********************************************************************************************
	    		 * Here we make the basic call to get the available products to purchase 
	    		 * 
	    		 * The key parts of this url are:
	    		 * 
	    		 * {bundleId} = The app's bundle id, from getActivity().getPackageName();		
	    		 * {appId} = The configured app id
	    		 ********************************************************************************************/
				showProgressDialog(true,null,getString(R.string.subs_gettingProducts)); 
				
				// The URL is a template filled by plain string replacement. For example,
				// "…/products/{bundleId}/{appId}" becomes the same path with the package name and
				// the configured app id put in. Any placeholder that is missing is simply left
				// untouched.
				String urlStr = getString(R.string.dns_root) + getString(R.string.urls_nativeSubsProducts);
				urlStr = urlStr.replace("{bundleId}",getActivity().getPackageName());
				urlStr = urlStr.replace("{appId}",getString(R.string.config_appId));

    			// The retriever reports back asynchronously. The finished callback re-checks
    			// isAdded because the user may have left the screen by then. It hides the dialog
    			// before parsing, and cancellation also hides it.
    			PS_HttpRetriever retriever = new PS_HttpRetriever(getActivity(),urlStr,new PS_HttpRetriever.HttpRetrieverListener(){

					@Override
					public void finished(String result) {
						try {
							if(!isAdded())
								return;
							 
							showProgressDialog(false,null,null); 
							parseResult(result);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					@Override
					public void cancelled() {
						showProgressDialog(false,null,null);
					}
    				
    			});
    			retriever.execute();
	        } else {
                // When billing is unavailable, a simple alert whose single button only dismisses
                // it is shown instead of fetching products.
                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                AlertDialog alert = bld.create();
                alert.setTitle("Error");
                alert.setMessage("The billing service is currently unavailable");
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
	        }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only the first entry of the "products" array is used. A missing or empty array does nothing,
	 * with no message shown. optString yields an empty product ID if "productID" is absent. Only
	 * unparseable JSON produces the bad-products toast, and only while the fragment is still
	 * added.
	 */
	protected void parseResult(String result) {
		try{
			JSONObject rootObject = new JSONObject(result);
			if(rootObject != null) {
				JSONArray productsArray = rootObject.optJSONArray("products");
				if(productsArray != null && productsArray.length() > 0) {
					JSONObject productObject = productsArray.optJSONObject(0);
					if(productObject != null) {
						String purchaseId = productObject.optString("productID");
                        String publicationGuid = getString(R.string.subs_publicationGuid);
                        // A successful purchase shows a toast and finishes the host activity. A
                        // failed purchase only shows a toast, leaving the user on this screen.
                        application.mSubscriptionManager.requestSubscriptionPurchase(getActivity(), purchaseId, publicationGuid, new PS_Misc.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccess() {
                                Toast.makeText(getActivity(), getString(R.string.subs_purchaseSuccessful), Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }

                            @Override
                            public void onPurchaseFail() {
                                Toast.makeText(getActivity(), getString(R.string.errors_subs_purchaseUnsuccessful), Toast.LENGTH_SHORT).show();
                            }
                        });
					}
				}
			}
		} catch (JSONException e) {
			if(isAdded())
				Toast.makeText(getActivity(), getString(R.string.errors_subs_badProductsFile),Toast.LENGTH_LONG).show();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The child index is stored before calling super so the restore code in onCreateView can
		// read it back.
		outState.putInt(ARGS_CURRENTPAGE, mViewSwitcher.getDisplayedChild());
		super.onSaveInstanceState(outState);
	}
	
	/*****************************************************
	 * The method called when the login to print button
	 * is clicked. Simply calls login on the login manager
	 * 
	 * *****************************************************/
	protected void doLogin() {
		try{
			// TextUtils.isEmpty only tests for null or zero length, so a field holding just spaces
			// passes this check.
			String printId = mPrintSubsId.getText().toString();
			String orderId = mPrintOrderId.getText().toString();
			
			//Check the fields are not blank
			if(TextUtils.isEmpty(printId) || TextUtils.isEmpty(orderId)) {
				Toast.makeText(getActivity(), getString(R.string.errors_subs_blankPrintOrderId), Toast.LENGTH_SHORT).show();
				return; 
			}
			
			//Check we have network or return as we can't check the
			//credentials if we're not online
			if(!application.isNetworkAvailable()) {
				Toast.makeText(getActivity(),getString(R.string.errors_notAvailableOffline),Toast.LENGTH_SHORT).show();
				return;	
			} 
			
			//Show a dialog to say what's happening
			showProgressDialog(true,null,getString(R.string.dialogs_checkingCredentials));
			
			//Set the listener to know what happened
			PS_LoginManager.LoginListener listener = new PS_LoginManager.LoginListener(){
				@Override
				public void success() {
                    Log.d(TAG, "Login success");
					// Both callbacks test isAdded before touching the dialog or the activity,
					// because the login result can arrive after the fragment is detached. On
					// success the activity is finished. On failure the server's reason is shown as
					// a toast.
					if(isAdded()) {
						showProgressDialog(false,null,getString(R.string.dialogs_checkingCredentials));
						getActivity().finish();
					}
				}

				@Override
				public void failure(String reason) {
					if(isAdded()) {
						showProgressDialog(false,null,getString(R.string.dialogs_checkingCredentials));
						Toast.makeText(getActivity(),reason,Toast.LENGTH_SHORT).show();
					}
				}
			};
              		
			// The login call needs the concrete Infinity_LoginManager type. It is passed the
			// application's purchases URL together with the two entered IDs.
			Infinity_LoginManager loginManager = (Infinity_LoginManager)application.mSubscriptionManager.getLoginManager();
			loginManager.login(application.purchasesURL,printId, orderId, listener);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}  
	
	/**
	 * A null title or message keeps the text the dialog already has, while an empty string selects
	 * a default. For example, (true, "", null) sets the title to the downloading resource and
	 * leaves the message as it was. With show false, the other arguments are ignored and the
	 * dialog is dismissed. Any exception is caught and printed.
	 */
	public void showProgressDialog(boolean show,String title,String message) {		
		try {
			if(progressDialog == null) { 
				if(isAdded()) { 
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setTitle(title);
					progressDialog.setMessage(message);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(true);
				}
			}
			if(show){
				if(isAdded()){
	   				if(title != null) {
	   					if(title.equals("")) {
	   						title = getString(R.string.str_downloading);
	   					}
	   					progressDialog.setTitle(title);
	   				}
		   		 	if(message != null) {
	   					if(message.equals("")) {
	   						message = "Downloading...";
	   					}
		   				progressDialog.setMessage(message);
	   		 		}
					progressDialog.show();
				} 
			} else {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	  
	/**
	 * Supplies the layout that BasicFragment.onCreateView inflates into rootView.
	 */
	@Override
	protected int getLayout() {
		return R.layout.fragment_nativesubs;
	}
	  

    @Override
    public void onResume() {
        super.onResume();

        // Each link of the chain from application to purchase helper is null-checked, so
        // flagEndAsync is called on every resume only when the whole chain exists.
        if (this.application != null && this.application.mSubscriptionManager != null && this.application.mSubscriptionManager.getBillingManager() != null) {
            if (this.application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper() != null) {
                this.application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper().flagEndAsync();
            }
        }
    }
}
