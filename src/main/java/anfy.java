import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * Image producer for VMs whose MemoryImageSource cannot animate: it holds one consumer and sends
 * it the whole pixel array as a finished frame each time production starts.
 */
public class anfy implements ImageProducer
{
    public anfy(int width, int height, ColorModel model, int[] pixels, int offset, int scanSize)
    {
        this.width = width;
        this.height = height;
        this.model = model;
        this.pixels = pixels;
        this.offset = offset;
        this.scanSize = scanSize;
    }

    public synchronized void addConsumer(ImageConsumer ic)
    {
        consumer = ic;
    }

    public synchronized boolean isConsumer(ImageConsumer ic)
    {
        return ic == consumer;
    }

    public synchronized void removeConsumer(ImageConsumer ic)
    {
        if(ic == consumer)
            consumer = null;
    }

    public synchronized ImageConsumer getConsumer()
    {
        return consumer;
    }

    // Before any consumer has registered there is nobody to send the frame to.
    public synchronized void startProduction(ImageConsumer ic)
    {
        if(ic == null)
            return;
        consumer = ic;
        ic.setDimensions(width, height);
        ic.setProperties(new Hashtable());
        ic.setColorModel(model);
        ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
        ic.setPixels(0, 0, width, height, model, pixels, offset, scanSize);
        ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
        startProduction(ic);
    }

    private int width;
    private int height;
    private ColorModel model;
    private int[] pixels;
    private int offset;
    private int scanSize;
    private ImageConsumer consumer;
}
