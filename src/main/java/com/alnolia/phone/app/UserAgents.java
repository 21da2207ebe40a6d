/*
 * Holds a fixed table of desktop and mobile browser user-agent strings for callers to index into;
 * the class has no methods, so choosing an entry and applying it is left to the caller.
 */
package com.alnolia.phone.app;

/**
 * Browser user agents the function web view picks from when it loads pages to read.
 */
public class UserAgents {

    /**
     * Five entries, so any index a caller uses must stay below userAgents.length.
     */
    public static final String[] userAgents = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36",
            "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:54.0) Gecko/20100101 Firefox/54.0",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/603.2.4 (KHTML, like Gecko) Version/10.1.1 Safari/603.2.4",
            "Mozilla/5.0 (Linux; Android 7.0; SM-G9300 Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.83 Mobile Safari/537.36",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3_2 like Mac OS X) AppleWebKit/603.2.4 (KHTML, like Gecko) Version/10.0 Mobile/14F89 Safari/602.1"
    };
}
