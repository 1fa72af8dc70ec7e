// Stand-in for org.videolan.libvlc.Dialog of LibVLC 3.x (libvlc-all): the dialogs LibVLC raises through
// the callbacks set on an instance. No engine runs here, so the stand-in raises none by itself.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.ILibVLC;

public abstract class Dialog {

    public interface Callbacks {
        void onDisplay(ErrorMessage dialog);

        void onDisplay(LoginDialog dialog);

        void onDisplay(QuestionDialog dialog);

        void onDisplay(ProgressDialog dialog);

        void onCanceled(Dialog dialog);

        void onProgressUpdate(ProgressDialog dialog);
    }

    private final String title;
    private final String text;
    private Object context;

    Dialog(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public static void setCallbacks(ILibVLC libVLC, Callbacks callbacks) {
        ((LibVLC) libVLC).dialogCallbacks = callbacks;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Object getContext() {
        return context;
    }

    /**
     * Does nothing in this stub, whereas in LibVLC it closes the dialog in the engine and cancels
     * it if it is still pending.
     */
    public void dismiss() {
    }

    public static class ErrorMessage extends Dialog {
        ErrorMessage(String title, String text) {
            super(title, text);
        }
    }

    public static class LoginDialog extends Dialog {
        LoginDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class QuestionDialog extends Dialog {
        QuestionDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class ProgressDialog extends Dialog {
        ProgressDialog(String title, String text) {
            super(title, text);
        }
    }
}
