/*
 * Opens a URL in the system browser, through the Java Desktop API or by launching xdg-open.
 */
package com.brivaro.plugins.common

import groovy.util.logging.Slf4j
import java.awt.Desktop

@Slf4j
class WebBrowserUtil {
    static void openBrowser(String url) {
        // The lowercased name is matched on substrings: for example, "linux" contains "nux", so it
        // takes the xdg-open branch.
        def os = System.getProperty("os.name").toLowerCase()
        // On Unix/Linux xdg-open is used instead of the Desktop API
        if (Desktop.isDesktopSupported() && (os.indexOf("nix") < 0 && os.indexOf("nux") < 0)) {
            log.debug("Desktop supported!")
            Desktop desktop = Desktop.getDesktop()
            try {
                desktop.browse(new URI(url))
            } catch (IOException e1) {
                log.error("Not able to open url", e1)
            } catch (URISyntaxException e2) {
                // A malformed URL ends up here and is only logged.
                log.error("Not able to open url", e2)
            }
        } else {
            log.debug("Desktop NOT supported!")
            // Also used on any system where the Desktop API is unavailable.
            Runtime runtime = Runtime.getRuntime()
            try {
                runtime.exec(["xdg-open", url] as String[])
            } catch (IOException e) {
                log.error(e.getMessage())
            }
        }
    }
}
