/*
 * Empty support-library Fragment with no view or behaviour of its own.
 */
package com.telvinex.startopening;

import android.support.v4.app.Fragment;

public class Tab4Fragment extends Fragment{
}
