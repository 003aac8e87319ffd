package com.selnorio.sfdc.util;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.HexFormat;

/** This machine's fingerprint: SHA-256 hex of the host name, OS name and arch, and user name. */
public class c {

    public static String a() throws Exception {
        String machine = InetAddress.getLocalHost().getHostName() + "|" + System.getProperty("os.name") + "|"
                + System.getProperty("os.arch") + "|" + System.getProperty("user.name");
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(machine.getBytes("UTF-8")));
    }
}
