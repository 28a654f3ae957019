import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {

    private int frameDelay;
    private long maxElapsed;
    private long elapsed;
    public static MIDlet midlet;
    private Image logoImage;

    private byte keyVersion;
    private final byte[] rc4State;
    private int rc4I;
    private int rc4J;

    private int sha1A;
    private int sha1B;
    private int sha1C;
    private int sha1D;
    private int sha1E;
    private int bufferLength;
    private long byteCount;
    private byte[] blockBuffer;
    private int[] schedule;
	
    private final void initKeySchedule(byte[] key) {
        int i;
        for (i = 0; i < 256; i++) {
            this.rc4State[i] = (byte) i;
        }
        i = 0;
        int j = 0;
        while (i < 256) {
            j = ((j + this.rc4State[i]) + key[i % key.length]) & 255;
            byte temp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = temp;
            i++;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    private final void xorStream(byte[] data, int offset, int count) {
        rc4Process(data, offset, data, offset, count);
    }

    private final void rc4Process(byte[] input, int inputOff, byte[] output, int outputOff, int count) {
        int localI = this.rc4I;
        int localJ = this.rc4J;
        for (int n = 0; n < count; n++) {
            localI = (localI + 1) & 255;
            localJ = (localJ + this.rc4State[localI]) & 255;
            byte temp = this.rc4State[localI];
            this.rc4State[localI] = this.rc4State[localJ];
            this.rc4State[localJ] = temp;
            output[outputOff + n] = (byte) (input[inputOff + n] ^ this.rc4State[(this.rc4State[localI] + this.rc4State[localJ]) & 255]);
        }
        this.rc4I = localI;
        this.rc4J = localJ;
    }

    private final void resetSha1() {
        this.sha1A = 1732584193;
        this.sha1B = -271733879;
        this.sha1C = -1732584194;
        this.sha1D = 271733878;
        this.sha1E = 0;
        this.byteCount = 0;
        this.bufferLength = 0;
        this.sha1E = -1009589776;
        this.blockBuffer = new byte[64];
        this.schedule = new int[80];
    }

    private final void updateSha1(byte[] data, int offset, int length) {
        if (this.bufferLength > 0) {
            int space = 64 - this.bufferLength;
            if (length >= space) {
                System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, space);
                processSha1Block(this.blockBuffer, 0);
                this.bufferLength = 0;
                offset += space;
                length -= space;
            }
        }
        while (length >= 64) {
            processSha1Block(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    private final byte[] digestSha1() {
        byte[] result = new byte[20];
        finishSha1(result, 0);
        return result;
    }

    private final void finishSha1(byte[] output, int outputOff) {
        if (this.blockBuffer != null) {
            int bufferOff = this.bufferLength;
            long bitLen = this.byteCount + ((long) (this.bufferLength << 3));
            byte[] buf = this.blockBuffer;
            int bufferOff2 = bufferOff + 1;
            buf[bufferOff] = Byte.MIN_VALUE;
            if (bufferOff2 > 56) {
                while (bufferOff2 < 64) {
                    bufferOff = bufferOff2 + 1;
                    buf[bufferOff2] = 0;
                    bufferOff2 = bufferOff;
                }
                processSha1Block(buf, 0);
                bufferOff2 = 0;
            }
            while (bufferOff2 < 56) {
                bufferOff = bufferOff2 + 1;
                buf[bufferOff2] = 0;
                bufferOff2 = bufferOff;
            }
            writeInt(buf, 56, (int) (bitLen >> 32));
            writeInt(buf, 60, (int) bitLen);
            processSha1Block(buf, 0);
            this.blockBuffer = null;
            this.schedule = null;
        }
        writeInt(output, outputOff, this.sha1A);
        writeInt(output, outputOff + 4, this.sha1B);
        writeInt(output, outputOff + 8, this.sha1C);
        writeInt(output, outputOff + 12, this.sha1D);
        writeInt(output, outputOff + 16, this.sha1E);
    }

    private final void processSha1Block(byte[] data, int offset) {
        int[] w = this.schedule;
        for (int t = 0; t < 16; t++) {
            w[t] = (((data[offset] << 24) | ((data[offset + 1] & 255) << 16)) | ((data[offset + 2] & 255) << 8)) | (data[offset + 3] & 255);
            offset += 4;
        }
        for (int t2 = 16; t2 < 80; t2++) {
            int x = ((w[t2 - 3] ^ w[t2 - 8]) ^ w[t2 - 14]) ^ w[t2 - 16];
            w[t2] = (x << 1) | (x >>> 31);
        }

        int a = this.sha1A;
        int b = this.sha1B;
        int c = this.sha1C;
        int d = this.sha1D;
        int e = this.sha1E;

        int t3 = 0;
        while (t3 < 20) {
            int temp = ((((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d))) + e) + w[t3] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            t3++;

        }

        while (t3 < 40) {
            int temp = ((((a << 5) | (a >>> 27)) + ((b ^ c) ^ d)) + e) + w[t3] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            t3++;

        }

        while (t3 < 60) {
            int temp = ((((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d))) + e) + w[t3] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            t3++;

        }

        while (t3 < 80) {
            int temp = ((((a << 5) | (a >>> 27)) + ((b ^ c) ^ d)) + e) + w[t3] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            t3++;

        }

        this.sha1A += a;
        this.sha1B += b;
        this.sha1C += c;
        this.sha1D += d;
        this.sha1E += e;
        this.byteCount += 512;
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
    public static int[] table = new int[20];
    private int tableIndex = 0;

	static {
        table[0] = 50646902;
        table[1] = 599618063;
        table[2] = -1184669265;
        table[3] = 484278527;
        table[4] = -2130755861;
        table[5] = -1116598352;
        table[6] = 475890936;
        table[7] = 1055599827;
        table[8] = -1523500983;
        table[9] = 1055599827;
        table[10] = 80705056;
        table[11] = -1589305232;
        table[12] = 825772374;
        table[13] = -886850190;
        table[14] = 1880939904;
        table[15] = 483108145;
        table[16] = 2127725788;
        table[17] = -920704963;
        table[18] = -1650005885;
        table[19] = 484278527;
	}

	private static String[] strings;

	static {
        {
            String[] tmpStrings = new String[3];
            char[] enc;
            int myLen;

            enc = "\u0000\u0020\u0042\u0033\u0051\u0051\u0043\u005e\u0038\u005a\u0056\u004c\u00b2\u002e\u0056\u005f\15\u0048\u006d\u004d\u0046\u000b".toCharArray();
            myLen = enc.length;
            for(int i=0;myLen>i;i++){
                enc[i] = (char) (enc[i] ^ ((i % 5 == 0 ? '0' : i % 5 == 1 ? 'i' : i % 5 == 2 ? '2' : i % 5 == 3 ? 'P' : '5')));

            }
            tmpStrings[0] = new String(enc);
            System.out.println("good");

            enc = "\u0073\u0026\u0061\u0062\u0072\u007e\u0026\u0055".toCharArray();
            myLen = enc.length;
            for(int i=0;myLen>i;i++){
                enc[i] = (char) (enc[i] ^ ((i % 5 == 0 ? '0' : i % 5 == 1 ? 'i' : i % 5 == 2 ? '2' : i % 5 == 3 ? 'P' : '5')));

            }
            tmpStrings[1] = new String(enc);
            System.out.println("good");

            enc = "\u005d\u005d\u007e\u0068\u0068\u0066\u0038\u0079".toCharArray();
            myLen = enc.length;
            for(int i=0;myLen>i;i++){
                enc[i] = (char) (enc[i] ^ ((i % 5 == 0 ? '0' : i % 5 == 1 ? 'i' : i % 5 == 2 ? '2' : i % 5 == 3 ? 'P' : '5')));

            }
            tmpStrings[2] = new String(enc);
            System.out.println("good");

            strings = tmpStrings;
        }

	}

    public final byte[] readResource(InputStream input) {
        byte[] buffer = new byte[1024];
        int offset = -1;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            while ((offset = input.read(buffer)) > 0) {
                byteStream.write(buffer, 0, offset);
            }
            byte[] data = byteStream.toByteArray();
            byte[] key = new byte[16];
            System.arraycopy(decodeString(strings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(strings[1]).getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private final byte[] decryptPayload(byte[] key, byte[] data) {
        int length = data.length;

        if (length >= 36 && data[0] == keyVersion) {
            resetSha1();
            updateSha1(data, 1, 7);
            updateSha1(key, 0, key.length);

            byte[] sham = digestSha1();
            initKeySchedule(sham);

            byte[] dec = new byte[length - 8];
            rc4Process(data, 8, dec, 0, length - 8);

            resetSha1();
            updateSha1(data, 0, 8);
            updateSha1(dec, 0, length - 28);

            byte[] encChecksum = digestSha1();

            for (int i = 0; i < 20; i++) {
                if (encChecksum[i] != dec[(length - 28) + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int realLen = readInt(dec, 0);
            int dKey = readInt(dec, 4);

            byte[] real = new byte[realLen];
            if (dKey == -1) {
                System.arraycopy(dec, 8, real, 0, length - 36);
                return real;
            }

            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();

    }

    private static int readInt(byte[] data, int offset) {
        return ((((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16)) | ((data[offset + 2] & 255) << 8)) | (data[offset + 3] & 255);
    }


    public static String decodeString(String encoded){
        int keyBytePosition = 0;
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ keyBytePosition++);
        }
        return new String(chars);
    }


    public SplashCanvas() {
        // Parameters
        keyVersion = 2;
        rc4State = new byte[256];
    }

    // Main controller
    public SplashCanvas(MIDlet midlet) {
        // Parameters
        keyVersion = 2;
        rc4State = new byte[256];

        frameDelay = 50;
        maxElapsed = 2000;
        elapsed = 0;

        // Init
        SplashCanvas.midlet = midlet;
        loadLogo();

        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable currentNonCanvasScreen() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ? null : Display.getDisplay(midlet).getCurrent());
    }

    public final void start2() {
        new Thread(this).start();
    }

    // Run this splash screen
    public final void run() {

        long sTime;

        while (elapsed <= maxElapsed) {
            if (isShown()) {

                // Get time
                sTime = System.currentTimeMillis();

                advanceTable();
                repaint();
                serviceRepaints();


                int deltaTime = (int)(System.currentTimeMillis() - sTime);

                if(deltaTime < frameDelay){
                    try{
                        Thread.sleep(frameDelay - deltaTime);
                    }catch(Exception exception){}
                    elapsed += frameDelay - deltaTime;
                }else{
                    elapsed += frameDelay;
                }

            } else {
                try{
                    Thread.sleep(frameDelay);
                }catch(Exception exception){}
            }


        }

        cleanup();

        // Switch to menu
        try {
            launchGame();
        } catch (Exception e) {
        }



    }

    private final void cleanup() {
    }

    private final void loadLogo() {
        try {
            InputStream input = decodeString("").getClass().getResourceAsStream(decodeString(strings[0]));
            byte[] data = readResource(input);
            logoImage = Image.createImage(data, 0, data.length);

        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    private final void advanceTable() {
        if (tableIndex < 20) {
            table[tableIndex] = decodeString("" + (char) table[tableIndex]).charAt(0);
        }
        tableIndex++;
    }

    // Launch the game
    public final void launchGame() throws Exception {
        ((GameMidlet) midlet).startSetup();
        ((GameMidlet) midlet).launchMenu();
    }

    // Draw method
    protected final void paint(Graphics g) {
        // Background
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw logo
        g.setColor(0xffffff);
        if (logoImage != null) {
            g.drawImage(logoImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
