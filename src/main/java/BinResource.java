/*
 * Reads a packed resource whose header is a one-byte entry count and that many int offsets,
 * followed by contiguous entry data addressed by those offsets. The constructor loads the first
 * itemCount entries into memory and leaves its stream at entry itemCount. seekEntry reopens the
 * resource at any entry, after which nextStream and readImage walk the following entries in order,
 * with currentIndex tracking which entry the stream is at. getImage decodes in-memory entries,
 * either directly or through a fixed-size cache that evicts the least recently requested image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads entries and images from a packed binary resource, with an optional
 * image cache. The file starts with an unsigned-byte entry count followed by
 * that many int offsets, then the entry data.
 */
public final class BinResource
{
    private char binName;
    private int entryCount = 0;
    /**
     * How many leading entries are held in data and can be served by getImage; zero loads nothing
     * and leaves the cache arrays unallocated.
     */
    private int itemCount = 0;
    private byte[] data;
    private int[] offsets;
    private Image current;
    private DataInputStream stream;
    private int currentIndex;
    private short cacheLimit = 0;
    private short cachedCount = 0;
    private Image[] imageCache;
    /**
     * getImage raises the requested entry's age and ages every cached entry, so the smallest value
     * marks the least recently requested image.
     */
    private short[] cacheAge;
    private boolean[] cached;

    public BinResource(char binName, int itemCount, int cacheLimit) throws IOException
    {
        this.binName = binName;
        this.itemCount = itemCount;
        this.cacheLimit = (short) cacheLimit;
        this.cachedCount = 0;
        this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.binName));
        readOffsets();
        if (this.itemCount > 0)
        {
            // offsets[itemCount] is where entry itemCount begins, so reading that many bytes loads
            // exactly entries 0 to itemCount - 1.
            this.data = new byte[this.offsets[this.itemCount]];
            this.stream.readFully(this.data);
            // The stream now sits at the start of entry itemCount, and currentIndex is set to
            // match for later sequential reads.
            this.currentIndex = this.itemCount;
            if (this.cacheLimit > 0)
            {
                this.imageCache = new Image[this.itemCount];
                this.cacheAge = new short[this.itemCount];
                this.cached = new boolean[this.itemCount];
            }
        }
    }

    private void readOffsets() throws IOException
    {
        this.currentIndex = 0;
        // The count is one unsigned byte, so a resource holds at most 255 entries.
        this.entryCount = this.stream.readUnsignedByte();
        this.offsets = new int[this.entryCount];
        for (int i = 0; i < this.entryCount; ++i)
        {
            this.offsets[i] = this.stream.readInt();
        }
    }

    public final DataInputStream seekEntry(int index) throws IOException
    {
        close();
        this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.binName));
        // Skips the count byte, four bytes per offset, then the entry's offset: with 3 entries and
        // offsets[2] = 100 this skips 1 + 12 + 100 = 113 bytes.
        this.stream.skip(1 + (this.entryCount << 2) + this.offsets[index]);
        this.currentIndex = index;
        return this.stream;
    }

    public final void close()
    {
        try
        {
            this.stream.close();
        }
        catch (Exception ignored)
        {
        }
        this.stream = null;
    }

    public final DataInputStream nextStream()
    {
        // Only advances the counter; the caller must read exactly the current entry's bytes from
        // the returned stream to keep position and counter in step.
        this.currentIndex += 1;
        return this.stream;
    }

    public final Image readImage()
    {
        try
        {
            Image img = null;
            // The size comes from neighbouring offsets, so the stream must be at the start of
            // entry currentIndex and that entry must not be the last.
            int size = this.offsets[this.currentIndex + 1] - this.offsets[this.currentIndex];
            if (size > 0)
            {
                byte[] imgData = new byte[size];
                this.stream.readFully(imgData);
                img = Image.createImage(imgData, 0, imgData.length);
            }
            // A zero-size entry returns null yet still advances, since no bytes were consumed
            // either.
            this.currentIndex += 1;
            return img;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public final void clearCache(int unused)
    {
        this.current = null;
        for (short i = 0; i < this.itemCount; i++)
        {
            this.imageCache[i] = null;
            this.cached[i] = false;
            this.cacheAge[i] = -1;
        }
        this.cachedCount = 0;
    }

    public final Image getImage(int index)
    {
        this.current = null;
        if (cacheLimit > 0)
        {
            if (!this.cached[index])
            {
                cacheImage(index);
            }
            // The entry gets itemCount and the loop below decrements every cached entry including
            // this one: requesting 0 then 1 with itemCount 4 leaves ages 2 and 3.
            this.cacheAge[index] = (short)itemCount;
            this.cached[index] = true;
            for (short i = 0; i < itemCount; i++)
            {
                if (this.cached[i])
                {
                    this.cacheAge[i]--;
                }
            }
            this.current = this.imageCache[index];
        }
        else
        {
            this.current = null;
            if (this.cacheLimit > 0)
            {
                cacheImage(index);
                this.current = this.imageCache[index];
            }
            else
            {
                this.current = createImage(index);
            }
        }
        return this.current;
    }

    private void cacheImage(int index)
    {
        // Once the limit is reached, each miss evicts one image and adds one, so cachedCount stays
        // at the limit.
        if (cachedCount < cacheLimit)
        {
            imageCache[index] = createImage(index);
            cachedCount++;
        }
        else
        {
            // evict the least recently used cached image
            int minAge = Integer.MAX_VALUE;
            int slot = 0;
            for (int i = 0; i < itemCount; i++)
            {
                // The entry being loaded is not yet marked cached, so it is never chosen; ties go
                // to the lowest index because only a strictly smaller age replaces the choice.
                if (this.cached[i]
                        && this.cacheAge[i] < minAge)
                {
                    minAge = this.cacheAge[i];
                    slot = i;
                }
            }
            this.imageCache[slot] = null;
            this.cached[slot] = false;
            this.cacheAge[slot] = -1;
            imageCache[index] = createImage(index);
        }
    }

    private Image createImage(int index)
    {
        Image result = null;
        try
        {
            int start = offsets[index];
            int size = offsets[(index + 1)] - offsets[index];
            if (size == 0)
            {
                return null;
            }
            // Decodes from the shared byte array; a decoding failure is caught and yields null,
            // the same as an empty entry.
            result = Image.createImage(data, start, size);
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
