/*
 * Stand-in for the fixture's NFC-V (ISO 15693) tag, a device that is not here. It keeps the tag's
 * 4-byte blocks and answers, from them, the two commands that the app sends: 0x23 read multiple
 * blocks (first block, count - 1), answered by a 0 flags byte and then the blocks' bytes, and 0x21
 * write single block (block, 4 bytes), answered by {0}. tag() gives the android.nfc.Tag carrying
 * NfcV that a tap delivers with NfcAdapter.EXTRA_TAG.
 */
package nfcv;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NfcVTag implements InvocationHandler {

    public final byte[][] blocks;

    public NfcVTag(int blockCount) {
        blocks = new byte[blockCount][4];
    }

    public Tag tag() {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(
                INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, this);
        Tag tag = new Tag(new byte[8], new int[] {TagTechnology.NFC_V}, new Bundle[] {new Bundle()}, 0, 0, service);
        // A phone's NFC service marks the tag connected; here nothing else does.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return tag;
    }

    @Override
    public Object invoke(Object service, Method method, Object[] args) {
        switch (method.getName()) {
            case "isTagUpToDate":
                return true;
            case "transceive":
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]));
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private byte[] answer(byte[] command) {
        if (command[1] == 0x21) {
            System.arraycopy(command, 3, blocks[command[2] & 0xff], 0, 4);
            return new byte[] {0};
        }
        if (command[1] != 0x23) {
            return new byte[] {1, 1}; // error flag, code 1: command not supported
        }
        // Reads ignore the flags byte; under ISO 15693 the option flag adds a security status byte
        // per block.
        int first = command[2] & 0xff;
        int count = (command[3] & 0xff) + 1;
        byte[] answer = new byte[1 + 4 * count];
        for (int i = 0; i < count; i++) {
            System.arraycopy(blocks[first + i], 0, answer, 1 + 4 * i, 4);
        }
        return answer;
    }
}
