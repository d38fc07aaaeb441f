// Stand-in for Huawei Scan Kit (not served by any registry): a code that cannot be made.
package com.huawei.hms.hmsscankit;

public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
