package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Background image loading thread.
 * Loads, decodes, scales, and caches images asynchronously.
 *
 */
public final class ImageLoader extends Thread {
  private Vector pending = new Vector();
  private Object lock = new Object();

  private static ImageLoader instance = new ImageLoader();

  private ImageLoader() {}

  /**
   * Get the shared image loader instance.
   *
   * @return the global ImageLoader
   */
  public static ImageLoader getInstance() {
    return instance;
  }

  /**
   * Main loading loop — runs in background thread.
   * Waits for wakeUp(), then loads all queued images.
   */
  public final void run() {
    while (true) {
      try {
        // Waits only when the queue is empty. Items queued before the wait are still processed,
        // because the wait is skipped; the check holds the lock that wakeUp notifies under, so a
        // wakeUp between the check and the wait is not lost.
        synchronized (lock) {
          if (pending == null || pending.size() == 0) {
            try {
              lock.wait();
            } catch (InterruptedException ex) {}
          }
        }
        // With this platform flag set, the cache for the first queued document is cleared before a
        // batch is loaded.
        if (Platform.isEnabled(Platform.FLAG_CLEAR_BEFORE_BATCH)) {
          try {
            Board doc = (Board)((Object[])pending.elementAt(0))[0];
            ImageCache.clearByMode(1, doc);
          } catch (Throwable th) {}
        }
        int imgX = -1, imgY = -1, imgW = -1, imgH = -1;
        int noAltScale = 0;
        long lastFlush = System.currentTimeMillis();
        // pending.size() is read on every pass, so items added during the loop are processed in
        // the same batch; only the items passed are removed after it.
        int i = 0;
        for (; i < pending.size(); i++) {
          try {
            Object[] params = (Object[])pending.elementAt(i);
            if (params == null || params.length != 5) {
              continue;
            }

            Board doc = (Board)params[0];
            LayoutBox container = (LayoutBox)params[1];
            int boxIdx = ((int[])params[3])[0];
            int tokenId = ((int[])params[3])[1];
            int[] size = (int[])params[4];
            // A document carrying flag 1 stops the batch; the rest of the queue is then cleared
            // unprocessed.
            if (StringUtil.hasFlag(doc.flags, 1)) {
              i = pending.size();
              break;
            }
            try {
              boolean scale = doc.isZoomed();
              imgX = scale ? Board.zoomedViewLeft() : doc.viewLeft;
              imgY = scale ? doc.zoomedViewTop :
                  doc.viewTop;
              imgW = scale ?
                  doc.zoomedWidth(doc.viewWidth) :
                  doc.viewWidth;
              imgH = scale ?
                  doc.zoomedHeight(doc.viewHeight) :
                  doc.viewHeight;
            } catch (Exception noX) {}

            // Only images inside the current view are decoded; the rest are counted as loaded
            // anyway.
            if (doc.isVisible(container, boxIdx,
                                           imgX, imgY,
            imgW, imgH, noAltScale)) {
              if (ImageCache.getCached(params[2]) == null) {
                Image img = loadImage(doc,
                    tokenId, size);
                ImageCache.putCached(params[2],
                    img);
              }
            }
            doc.loadedCount++;

            // Repaints at most every 300 ms while a batch runs, plus once after the last item.
            if (System.currentTimeMillis() -
                lastFlush >= 300L) {
              AppMidlet.getInstance().repaint();
              lastFlush = System.
                  currentTimeMillis();
            } else if (i == pending.size() - 1) {
              AppMidlet.getInstance().repaint();
            }
          } catch (Throwable th) {}
        }
        while (i-- > 0) {
          pending.removeElementAt(0);
        }
      } catch (Throwable th) {}
    }
  }

  /**
   * Load and decode an image, handling OutOfMemoryError with cache flush and retry.
   *
   * @param doc       the document containing the image
   * @param tokenId   index into the token array
   * @param size      target [width, height], or null for original
   * @return the decoded Image, or fallback on failure
   */
  private static Image loadImage(Board doc, int tokenId, int[] size) {
    Image result = null;
    try {
      result = decodeImage(doc, tokenId, size);
    } catch (OutOfMemoryError oom) {
      try {
        ImageCache.clearByMode(1, doc);
      } catch (Throwable t) {
        try {
          result = decodeImage(doc, tokenId, size);
        } catch (Throwable th3) {}
        return result == null ? StringUtil.brokenImage : result;
      }
      try {
        result = decodeImage(doc, tokenId, size);
      } catch (Throwable th) {}
    } catch (Throwable e) {}

    return result == null ? StringUtil.brokenImage : result;
  }

  /**
   * Decode a single image from raw byte data.
   *
   * @param doc     the document
   * @param tokenId index into the token array
   * @param size    target size, or null
   * @return decoded Image, or null
   */
  private static Image decodeImage(Board doc, int tokenId, int[] size) {
    byte[] raw = null;
    Image img = null;
    try {
      raw = (byte[])doc.imageData.elementAt(tokenId);
      if (raw != null) {
        try {
          img = StringUtil.createImage(raw,
                                       raw.length);
          int curW = img.getWidth();
          int curH = img.getHeight();
          if (size != null && (curH != size[1] || curW != size[0])) {
            img = StringUtil.scaleImage(img,
                size[0], size[1]);
          }
        } catch (Exception ex) {
          // Bad image data — clear it so we don't retry
          doc.imageData.setElementAt(null, tokenId);
        }
      }
    } catch (Exception e) {}
    return img;
  }

  /**
   * Scan the layout tree for all visible images and return their cache keys.
   *
   * @param doc document to scan
   * @return Hashtable of Long keys mapped to themselves, or null
   */
  public static Hashtable collectImageKeys(Board doc) {
    if (doc == null || doc.store == null ||
        StringUtil.hasFlag(doc.flags, 1)) {
      return null;
    }
    Hashtable keys = new Hashtable(32);
    int imgDataId = -1;
    boolean scale = doc.isZoomed();
    int[] range = new int[4];
    range[0] = scale ? Board.zoomedViewLeft() : doc.viewLeft;
    range[1] = scale ? doc.zoomedViewTop :
        doc.viewTop;
    range[2] = scale ? doc.
        zoomedWidth(doc.viewWidth) :
        doc.viewWidth;
    range[3] = scale ? doc.
        zoomedHeight(doc.viewHeight) :
        doc.viewHeight;
    byte[] box = null;
    LayoutBox[] pContainer = {
        doc.rootBox};
    int[] pIdx = {-1};
    int scaledTW = -1;
    int scaledTH = -1;

    while ( (box =
             doc.store.findNext(doc.rootBox,
                                       -175905997901061L, range,
                                       pContainer, pIdx, 1)) != null) {
      int styleId = LayoutBox.findAttrOf(box);

      if (Board.isImageNode(box[0])) {
        imgDataId = LayoutBox.readFieldInt(box,
            box[0] == Board.IMAGE ?
            Board.imageFields :
            Board.imageButtonFields, 0);
        scaledTW = pContainer[0].getWidthOf(
            doc, pIdx[0]);
        scaledTH = pContainer[0].getHeightOf(
            doc, pIdx[0]);
      } else if (styleId != -1 &&
                 (imgDataId = doc.styleTable.lookup(styleId,
          51)) !=
                 -1) {
        int[] naturalSize = StringUtil.
            imageSize(doc.store.get(imgDataId));
        scaledTW = naturalSize[0];
        scaledTH = naturalSize[1];
        // zoomFactor is fixed-point with 256 meaning 1x. For example, 512 doubles the size, so 100
        // becomes 200. Factors of 256 or less leave the size as it is.
        if (doc.zoomFactor > 256) {
          scaledTW = (naturalSize[0] *
                      doc.zoomFactor) >> 8;
          scaledTH = (naturalSize[1] *
                      doc.zoomFactor) >> 8;
        }
      }

      // Descends into a child container so that findNext continues inside it.
      if (pContainer[0].children[pIdx[0]] instanceof
          LayoutBox) {
        pContainer[0] = (LayoutBox)
            pContainer[0].children[pIdx[0]];
        pIdx[0] = -1;
      }

      if (imgDataId != -1 && doc.store.get(imgDataId) != null) {
        byte[] tokenData = doc.store.get(imgDataId);
        if (tokenData != null) {
          int tokenId = doc.hasOverride(imgDataId) ?
              doc.getOverride(imgDataId) :
              ( (Integer)doc.imageIndex.elementAt(
                  imgDataId)).intValue();
          int[] size = computeSize(doc, box,
              tokenId, scaledTW, scaledTH);
          Long key = StringUtil.imageKey(tokenData,
              tokenId, size[0], size[1]);
          keys.put(key, key);
        }
      }
    }
    return keys;
  }

  /**
   * Compute the target display size for an image based on style attributes.
   *
   * @param doc      document
   * @param box      layout node
   * @param tokenId  token index into the token array
   * @param origW    original image width
   * @param origH    original image height
   * @return [width, height] array
   */
  public static int[] computeSize(Board doc, byte[] box,
                                   int tokenId, int origW, int origH) {
    int[] targetSize;
    if (doc.usesStyleSize()) {
      int styleId0 = LayoutBox.findAttrOf(box);
      int confW = 0;
      int confH = 0;
      if (styleId0 != -1) {
        confW = LayoutBox.lookupStyle(42, styleId0, doc, 0);
        confH = LayoutBox.lookupStyle(43, styleId0, doc, 0);
      }
      // Falls back to the image's own size unless both width and height are styled.
      if (confW <= 0 || confH <= 0) {
        targetSize = StringUtil.imageSize( (
            byte[])doc.imageData.elementAt(tokenId));
      } else {
        targetSize = new int[] {
            confW, confH};
      }
      if (doc.isZoomed()) {
        // Zoomed sizes are kept at a minimum of 1 px.
        targetSize[0] = Math.max(doc.zoom(targetSize[0]), 1);
        targetSize[1] = Math.max(doc.zoom(targetSize[1]), 1);
      }
    } else {
      targetSize = new int[] {
          origW, origH};
    }
    return targetSize;
  }

  /**
   * Clear the resource image cache.
   */
  public static void flushCache() {
    ImageCache.clearByMode(1, null);
  }

  /**
   * Retrieve an image for display. Checks the cache and queues loading
   * in the background if not yet cached.
   *
   * @param doc        document
   * @param parent     layout parent node
   * @param nodeIndex  index of the image node in its parent
   * @param flags      image flags; flag 1 selects a built-in resource image
   * @param imageId    index of the image in the page's image tables (imageIndex, imageSources)
   * @return the cached image, or null if it is not loaded yet
   */
  public static Image getImage(Board doc, LayoutBox parent, int nodeIndex,
                                int flags, int imageId, int[] size, boolean scaled) {
    // Built-in resource images load synchronously and never enter the queue; only the "ext:li:"
    // scheme is recognised.
    if (StringUtil.hasFlag(flags, Board.IMAGE_BUILT_IN)) {
      String imgSrc = StringUtil.fromBytes( (byte[])doc.imageSources.
                                            elementAt(imageId));
      if (!StringUtil.isEmpty(imgSrc) &&
          imgSrc.startsWith("ext:li:")) {
        return Resources.getImage(StringUtil.parseInt(imgSrc.substring("ext:li:".
            length())));
      }
      return null;
    }

    Image img = null;
    int tokenId = -1;

    Object tokenStorageItem;
    if ( (tokenStorageItem = doc.imageIndex.elementAt(imageId)) != null) {
      tokenId = doc.hasOverride(imageId) ?
          doc.getOverride(imageId) :
          ( (Integer)tokenStorageItem).intValue();
    }

    // Image data that is missing or cleared after a bad decode makes this return null and queue
    // nothing.
    if (tokenId >= 0 && tokenId < doc.imageData.size() &&
        doc.imageData.elementAt(tokenId) != null) {
      int[] targetSize = size;
      if (!scaled) {
        targetSize = computeSize(doc,
            Board.getNodeData(parent, nodeIndex), tokenId,
            size[0], size[1]);
      }

      Object imgKey = imageKey(doc, tokenId, targetSize);
      img = ImageCache.getImage(imgKey);

      try {
        if (img == null && imgKey != null) {

          { // wake up the loading thread
            if (imgKey != null) {
              try {
                // The thread is started lazily by the first cache miss. Queuing alone does not
                // wake it; wakeUp must follow.
                if (ImageLoader.instance == null) {
                  ImageLoader.instance = new ImageLoader();
                }
                if (!ImageLoader.instance.isAlive()) {
                  ImageLoader.instance.start();
                }
              } catch (Exception exc) {
              }
              // queue the request for the loading thread
              ImageLoader.instance.pending.
                  addElement(new Object[] {
                  doc,
                  parent,
                  imgKey,
                  new int[] {
                  nodeIndex, tokenId},
                  targetSize
              });
            }
          }
        }
      } catch (Exception ex) {}
      return img;
    }
    return null;
  }

  /**
   * Build the cache key for the image data at the given index.
   *
   * @param doc     document
   * @param tokenId index into the token array
   * @param size    target size
   * @return the cache key
   */
  public static Object imageKey(Board doc,
                                  int tokenId, int[] size) {
    return StringUtil.imageKey( (byte[])doc.imageData.elementAt(
        tokenId),
                                   tokenId, size[0], size[1]);
  }

  /**
   * Wake up the image loading thread immediately.
   */
  public static void wakeUp() {
    if (ImageLoader.instance != null &&
        ImageLoader.instance.pending != null &&
        ImageLoader.instance.pending.size() > 0) {
      // notify requires holding the monitor of lock.
      synchronized (ImageLoader.instance.lock) {
        ImageLoader.instance.lock.notify();
      }
    }
  }
}
