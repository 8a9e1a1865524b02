// Stand-in for the container host: turns the results of every extension of a point into one.
package com.alibaba.ariver.kernel.api.extension.resolver;

import java.util.List;

public interface ResultResolver {
    Object resolve(List list);
}
