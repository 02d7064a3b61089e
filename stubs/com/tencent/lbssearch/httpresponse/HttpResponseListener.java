// Stand-in for the Tencent search SDK's reply listener (no registry serves the SDK): TencentSearch calls
// onSuccess with the reply, or onFailure when the lookup could not be made.
package com.tencent.lbssearch.httpresponse;

public interface HttpResponseListener {

	void onSuccess(int statusCode, BaseObject object);

	void onFailure(int statusCode, String responseString, Throwable throwable);
}
