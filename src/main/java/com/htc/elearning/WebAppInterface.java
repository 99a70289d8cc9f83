/*
 * Methods a page in an EditorForWebsites web view can call from JavaScript. findAndPlayYtVideo
 * gives the query to the first YouTube element among Globals.T.getAktContent().elements. It then
 * normalises the query through parseYtUrl and opens YoutubeActivity for a result.
 * trainingSuccessful passes straight through to the editor.
 */
package com.htc.elearning;

import android.content.ComponentName;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/** JavaScript interface for the website editor */
public class WebAppInterface
{
    public EditorForWebsites viewContext;

    public WebAppInterface(final EditorForWebsites webViewContext)
    {
        viewContext = webViewContext;
    }

    @JavascriptInterface
    public void findAndPlayYtVideo(final String query)
    {
        for (final Element element : Globals.T.getAktContent().elements)
        {

            // load a youtube video by Id

            if (element.type == Element.TYPE_YTVIDEO)
            {
                // Marks the element's id as edited before parsing it.
                element.ytvideo.ytId = query;
                element.ytvideo.idEdited = true;
                element.ytvideo = parseYtUrl(element.ytvideo);

                if (element.type == Element.TYPE_YTVIDEO)
                {
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName(viewContext.getPackageName(), "com.htc.elearning.YoutubeActivity"));
                    viewContext.setIntent(intent);
                    viewContext.startActivityForResult(intent, 0);
                    // break stops at the first YouTube element, so at most one activity is started
                    // per call.
                    break;

                }
            }
        }
    }

    @JavascriptInterface
    public YtVideo parseYtUrl(final YtVideo yt_video)
    {

        Toast wrong_input_toast;
        final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Without allowing unregistered parameters, the sanitizer would drop v and argv, since
        // neither is registered.
        sanitizer.setAllowUnregisteredParamaters(true);
        // parseUrl reads only the part after '?'. A bare id has no query part, gets null for both
        // keys and keeps the raw text in the last branch.
        sanitizer.parseUrl(yt_video.ytId);

        if (yt_video.ytId.equals(""))
        {
            wrong_input_toast = Toast.makeText(Globals.getCtx(), "Die Id eines Youtube Videos darf nicht leer sein.", Toast.LENGTH_LONG);
            wrong_input_toast.show();
        }
        else if (sanitizer.getValue("v") != null)
        {
            // For example, input whose query part is v=abc sets the id to abc. The v parameter is
            // tried before argv.
            yt_video.ytId = sanitizer.getValue("v");
        }
        else if (sanitizer.getValue("argv") != null)
        {
            yt_video.ytId = sanitizer.getValue("argv");
        }
        else
        {
            yt_video.ytId = yt_video.ytId;
            wrong_input_toast = Toast.makeText(Globals.getCtx(), "Eine Youtube Id wird eingefügt.", Toast.LENGTH_LONG);
            wrong_input_toast.show();
        }

        return yt_video;
    }

    @JavascriptInterface
    public void trainingSuccessful()
    {
        viewContext.trainingSuccessful();
    }

}
