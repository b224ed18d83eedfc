// Stand-in for the Huawei Mobile Services task API: called with a task's error.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
