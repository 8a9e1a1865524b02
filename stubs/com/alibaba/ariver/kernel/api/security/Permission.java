// Stand-in for the container host: the permission an extension asks for.
package com.alibaba.ariver.kernel.api.security;

public interface Permission {
}
