/*
 * Routes calls from the AIR side to SDKTxwyPassport. The first argument picks an action by integer
 * key, and the second is a comma-separated string whose fields become that action's positional
 * parameters. Results come back asynchronously through dispatchStatusEventAsync on the stored
 * context, with an empty event code and a level string such as "ok|uid,sid", a product list or an
 * error text. Any exception, such as a missing field, is printed and sent as the event level, and
 * the method always returns null.
 */
package com.soldevel.func;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.sdk.billing.SkuDetails;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class TxwyFunc implements FREFunction{
    
	/**
	 * The last context passed to call. The asynchronous SDK callbacks below read it, so they
	 * report through whichever context made the latest call.
	 */
	private FREContext context;
	
	@Override 
	public FREObject call(FREContext context, FREObject[] args) {
	    this.context = context;
	    
			try{
				int  key  = args[0].getAsInt();
			    String arg = args[1].getAsString();
			    // The split happens before the switch, so even keys that use no fields need a
			    // string here; key 0, for example, reads four fields, three for setAppInfo and the
			    // fourth as the language.
			    String[] tArg = arg.split(",");
			    
			    switch(key){
			        case 0:
			            SDKTxwyPassport.setAppInfo(context.getActivity(), tArg[0], tArg[1], tArg[2]);
			            SDKTxwyPassport.setLanguage(context.getActivity(), tArg[3]);
			            break;
			        case 1:
			            login(context.getActivity());
			            break;
			        case 2:
			            // Key 2 signs out and then starts a fresh sign-in, so it ends with the
			            // same "ok|uid,sid" event as key 1.
			            SDKTxwyPassport.signOut(context.getActivity());
			            login(context.getActivity());
			            break;
			        case 3:
			            SDKTxwyPassport.userCenter(context.getActivity(), tArg[0], tArg[1], tArg[2]);
			            break;
			        case 4:
			            SDKTxwyPassport.bugReport(context.getActivity(), tArg[0], tArg[1], tArg[2]);
			            break;
					case 5:
			            SDKTxwyPassport.evtCreateRole(context.getActivity());
			            break;
					case 6:
						// Every field is treated as a product ID to query.
			            SDKTxwyPassport.queryWithProducts(context.getActivity(), Arrays.asList(tArg), new SDKTxwyPassport.ProductQueringListener(){

                            @Override
                            public void onQuery(List productsDetail) {
                                String rt = "";
                                if (null != productsDetail) {
                                    // Appends "sku,price#" for each non-null entry, so two
                                    // products give something like "p1,0.99#p2,1.99#"; a null list
                                    // sends an empty string as the event level.
                                    for (int i = 1; i <= productsDetail.toArray().length;
                                        i++) {
                                        SkuDetails productDetail = (SkuDetails)productsDetail.toArray()[i-1];
                                        if (null != productDetail) {
                                            
                                            rt = rt.concat(productDetail.getSku() + ","
                                                + productDetail.getDisplayPrice() + "#");
                                            
                                        }
                                    }
                                }
                                TxwyFunc.this.context.dispatchStatusEventAsync("", rt);
                            }
			                
			            });
			            break;
			        case 7:       
			            // Key 7 passes three fields through and parses the fourth as an integer; a
			            // non-numeric fourth field throws NumberFormatException, and the catch
			            // below reports it before any payment starts.
			            SDKTxwyPassport.payWithProductIDv2(context.getActivity(), tArg[0], tArg[1], tArg[2], Integer.parseInt(tArg[3]), new SDKTxwyPassport.PassportPayDelegete(){

                            @Override
                            public void txwyWillPay(String productID, Number price,
                                    String Currency, Number level) {
                                
                            }

                            @Override
                            public void txwyDidPay(String productID, Number price,
                                    String Currency, Number level, String msg) {
                                
                                // Only a completed payment sends "ok|". Cancellation and the other
                                // hooks send nothing, so the caller gets no event in those cases.
                                TxwyFunc.this.context.dispatchStatusEventAsync("", "ok|");
                            }

                            @Override
                            public void txwyDidBindAdExchange(String productID,
                                    Number price, String Currency, Number level) {
                                
                            }

                            @Override
                            public void txwyPayCancelled(String err) {
                                
                            }
			                
			            });
			            break;
			        case 8:       
			            String imagePath = tArg[2];
			            InputStream inputStream;
			            // A third field without a slash is opened as an asset name from the
			            // application assets; anything containing a slash is opened as a file
			            // path.
			            if(imagePath.indexOf("/") < 0){
                            inputStream = context.getActivity().getAssets().open(imagePath);
			            }else{
                            inputStream = new FileInputStream(imagePath);
			            }
			             // decodeStream returns null when the data cannot be decoded, and that
			             // null bitmap is still passed to feedWithImage.
			             Bitmap bmp = BitmapFactory.decodeStream(inputStream);
			             inputStream.close();
			            // Field 0 must parse as a URL; otherwise MalformedURLException ends the
			            // call in the catch below.
			            SDKTxwyPassport.feedWithImage(context.getActivity(), new URL(tArg[0]), tArg[1], bmp,  new SDKTxwyPassport.feedDelegete(){

                            @Override
                            public void txwyDidFeed(
                                    String error) {
                                // The SDK reports success as the literal "success". Any other
                                // value, including null, is forwarded unchanged as the event
                                // level.
                                if (null != error && error.equals("success")) {
                                    
                                    TxwyFunc.this.context.dispatchStatusEventAsync("", "ok|");
                                }
                                else {
                                    
                                    TxwyFunc.this.context.dispatchStatusEventAsync("", error);
                                }
                                
                            }
                            
                        });
			            break;
                    case 9:
                        // Key 9 shows the review prompt, but the listener ignores every choice, so
                        // no event reaches the caller.
                        SDKTxwyPassport.storeReview(context.getActivity(), new SDKTxwyPassport.storeReviewListener(){

                            @Override
                            public void onClickReview() {
                                
                            }

                            @Override
                            public void onClickWait() {
                                
                            }

                            @Override
                            public void onClickRefuse() {
                                
                            }
                            
                        });
                        break;
			    }
			}catch(Exception e){
				// Failures such as too few fields (ArrayIndexOutOfBoundsException) or a failed
				// asset or file open are printed and sent to the caller as the event level.
				e.printStackTrace();
				this.context.dispatchStatusEventAsync("", e.toString());
		    }
			
			return null;
	}
	
	/**
	 * Starts sign-in. When it succeeds, the stored passport info is read and sent as "ok|uid,sid",
	 * and if no info is available no event is sent.
	 */
	private void login(Activity activity) {
        SDKTxwyPassport.signIn(activity, new SDKTxwyPassport.SignInDelegete() {

            @Override
            public void txwyDidPassport() {
                SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(TxwyFunc.this.context.getActivity());
                if(info != null) {
                    TxwyFunc.this.context.dispatchStatusEventAsync("", "ok|" + info.uid + "," + info.sid);
                }
            }

        });
	}

}
