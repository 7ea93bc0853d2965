package com.galretia.userinterface.players;

import java.io.File;

import org.eclipse.swt.browser.Browser;

/**
 * Pages of the Player tab shown in the SWT browser. Each page holds a player element with id "video"
 * driven by the JavaScript functions setURL(id, url), play(id), pause(id), stop(id); the page title
 * tells the tab the state of the player: PLAY, PAUSE, STOP or END (end of the media).
 */
public final class BrowserPlayer {

    private BrowserPlayer() {
        // static helpers
    }

    /**
     * Turn a file path or URL into a URL that can be put in a JavaScript string between double quotes.
     *
     * @param path file path or URL (may be null)
     * @return the escaped URL, "" for null
     */
    public static String encodeURLJS(String path) {
        if (path == null) {
            return "";
        }
        String url = toURL(path);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '\n':
            case '\r':
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * @return the URL of a file path (URLs are kept)
     */
    private static String toURL(String path) {
        if (path.indexOf("://") < 0) {
            return new File(path).toURI().toString();
        }
        return path;
    }

    /**
     * Text usable inside an HTML attribute
     */
    private static String encodeAttribute(String url) {
        if (url == null) {
            return "";
        }
        String s = toURL(url);
        s = s.replaceAll("&", "&amp;");
        s = s.replaceAll("\"", "&quot;");
        s = s.replaceAll("<", "&lt;");
        return s;
    }

    /**
     * Page with the Windows Media Player control (Internet Explorer).
     *
     * @param browser the browser of the tab
     * @param url media to load, or null
     */
    public static void setHTMLContentWindows(Browser browser, String url) {
        StringBuffer html = new StringBuffer();
        html.append("<html><head><title>STOP</title>");
        html.append("<style>body{margin:0;padding:0;background-color:#000000;overflow:hidden}</style>");
        html.append("<script type=\"text/javascript\">\n");
        html.append("function setURL(id, url) { document.getElementById(id).URL = url; }\n");
        html.append("function play(id) { document.getElementById(id).controls.play(); document.title = 'PLAY'; }\n");
        html.append("function pause(id) { document.getElementById(id).controls.pause(); document.title = 'PAUSE'; }\n");
        html.append("function stop(id) { document.getElementById(id).controls.stop(); document.title = 'STOP'; }\n");
        html.append("</script>\n");
        // play states of the control: 1 stopped, 2 paused, 3 playing, 8 media ended
        html.append("<script type=\"text/javascript\" for=\"video\" event=\"PlayStateChange(state)\">\n");
        html.append("if (state == 8) { document.title = 'END'; } else if (state == 3) { document.title = 'PLAY'; }");
        html.append(" else if (state == 2) { document.title = 'PAUSE'; } else if (state == 1) { document.title = 'STOP'; }\n");
        html.append("</script></head><body>");
        html.append("<object id=\"video\" classid=\"clsid:6BF52A52-394A-11d3-B153-00C04F79FAA6\" width=\"100%\" height=\"100%\">");
        html.append("<param name=\"URL\" value=\"").append(encodeAttribute(url)).append("\"/>");
        html.append("<param name=\"autoStart\" value=\"false\"/>");
        html.append("<param name=\"uiMode\" value=\"full\"/>");
        html.append("<param name=\"stretchToFit\" value=\"true\"/>");
        html.append("</object></body></html>");
        browser.setText(html.toString());
    }

    /**
     * Page with an HTML media element (WebKit: Mac, and Linux).
     *
     * @param browser the browser of the tab
     * @param url media to load, or null
     */
    public static void setHTMLContentMac(Browser browser, String url) {
        StringBuffer html = new StringBuffer();
        html.append("<html><head><title>STOP</title>");
        html.append("<style>body{margin:0;padding:0;background-color:#000000;overflow:hidden}");
        html.append("video{width:100%;height:100%}</style>");
        html.append("<script type=\"text/javascript\">\n");
        html.append("function setURL(id, url) { var v = document.getElementById(id); v.src = url; v.load(); }\n");
        html.append("function play(id) { document.getElementById(id).play(); }\n");
        html.append("function pause(id) { document.getElementById(id).pause(); }\n");
        html.append("function stop(id) { var v = document.getElementById(id); document.title = 'STOP'; v.pause();");
        html.append(" try { v.currentTime = 0; } catch (e) { } }\n");
        html.append("</script></head><body>");
        html.append("<video id=\"video\" controls=\"controls\"");
        if (url != null) {
            html.append(" src=\"").append(encodeAttribute(url)).append("\"");
        }
        html.append(" onplay=\"document.title='PLAY'\"");
        html.append(" onpause=\"if (!this.ended &amp;&amp; document.title != 'STOP') { document.title='PAUSE'; }\"");
        html.append(" onended=\"document.title='END'\"></video>");
        html.append("</body></html>");
        browser.setText(html.toString());
    }
}
