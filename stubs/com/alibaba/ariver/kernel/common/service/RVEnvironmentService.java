// Stand-in for the container host: the host's environment.
package com.alibaba.ariver.kernel.common.service;

import android.content.Context;

public interface RVEnvironmentService {
    Context getApplicationContext();
}
