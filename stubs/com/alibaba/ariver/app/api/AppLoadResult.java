// Stand-in for the container host: what an app load produced.
package com.alibaba.ariver.app.api;

public class AppLoadResult {
}
