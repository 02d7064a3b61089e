// Stand-in for the Tencent search SDK's BaseObject (no registry serves the SDK): the common type of the
// replies TencentSearch hands to an HttpResponseListener.
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
}
