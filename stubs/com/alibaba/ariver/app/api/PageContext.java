// Stand-in for the container host: where a page is shown.
package com.alibaba.ariver.app.api;

import android.app.Activity;

public interface PageContext {
    Activity getActivity();
}
