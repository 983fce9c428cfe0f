import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

/**
 * The window an unregistered copy opens on its first click. It shows the label it is given;
 * closing it hides it again.
 */
public class Lware extends Frame
{
    // The applet hands in its context too; this window needs nothing from it.
    public Lware(AppletContext context, Label label)
    {
        add(label, BorderLayout.CENTER);
        pack();
    }

    public boolean handleEvent(Event event)
    {
        if(event.id == Event.WINDOW_DESTROY)
        {
            hide();
            return true;
        }
        return super.handleEvent(event);
    }
}
