// Stand-in for the container host: a container page that is also a node of the app.
package com.alipay.mobile.nebulax.integration.base.api;

import com.alibaba.ariver.app.api.Page;
import com.alipay.mobile.h5container.api.H5Page;

public interface INebulaPage extends H5Page, Page {
}
