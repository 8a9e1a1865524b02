package com.alipay.android.phone.wallet.aompnetwork.api;

/**
 * A prefetch task.
 */
public interface Task {
}
