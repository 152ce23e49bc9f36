/*
 * Writes a Spanned text with its style, size, alignment and note spans to an object stream, and
 * rebuilds it as a SpannedString. The stream holds a block count, then the text blocks, then a
 * span count, then for each span its start, end, a SpanType name and a value for that type.
 * readObject reads the fields in exactly the order writeObject writes them, so the two methods
 * must change together.
 */
package com.torbetia.alexandrov.library.text;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.torbetia.alexandrov.fb2.referance.NoteReference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SpannedSerializer {
    private enum SpanType {
        StyleSpan,
        RelativeSizeSpan,
        AlignmentSpan,
        NoteSpan
    }

    public static void writeObject(ObjectOutputStream stream, Spanned spanned) throws IOException {
        int textLen = spanned.length();
        // writeUTF is limited to 65535 bytes and a char takes up to 3 of them, so the text is
        // written in blocks of 21845 chars.
        int blocksCount = (int)Math.round(Math.ceil((float)textLen / (float)21845));
        stream.writeInt(blocksCount);
        String blockText;
        int startBlockPos = 0;
        int endBlockPos;

        while (startBlockPos < textLen) {
            // Each block spans 21845 chars, and the last block is cut at textLen; for example,
            // 50000 chars gives ceil(50000/21845) = 3 blocks of 21845, 21845 and 8310 chars.
            endBlockPos = startBlockPos + 21845;
            blockText = spanned.subSequence(startBlockPos, endBlockPos > textLen ? textLen : endBlockPos).toString();
            stream.writeUTF(blockText);
            startBlockPos = endBlockPos;
        }

        Object[] spans = spanned.getSpans(0, textLen, Object.class);
        stream.writeInt(spans.length);
        Object span;

        if (spans.length > 0) {
            for(int i = 0; i < spans.length; i++) {
                span = spans[i];
                stream.writeInt(spanned.getSpanStart(span));
                stream.writeInt(spanned.getSpanEnd(span));

                if (span instanceof StyleSpan) {
                    stream.writeUTF(SpanType.StyleSpan.name());
                    stream.writeInt(((StyleSpan) span).getStyle());
                }
                else if (span instanceof RelativeSizeSpan) {
                    stream.writeUTF(SpanType.RelativeSizeSpan.name());
                    stream.writeFloat(((RelativeSizeSpan) span).getSizeChange());
                }
                else if (span instanceof AlignmentSpan) {
                    stream.writeUTF(SpanType.AlignmentSpan.name());
                    // Alignment is stored as its enum ordinal and read back through
                    // Layout.Alignment.values(), so it depends on that enum's order.
                    stream.writeInt(((AlignmentSpan) span).getAlignment().ordinal());
                }
                else if (span instanceof NoteSpan) {
                    stream.writeUTF(SpanType.NoteSpan.name());
                    // The note reference goes through Java serialization, so the object must be
                    // Serializable or writing throws NotSerializableException.
                    stream.writeObject(((NoteSpan) span).getNoteReference());
                }
            }
        }
    }

    public static SpannedString readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int blocksCount = stream.readInt();

        for (int i = 0; i < blocksCount; i++)
            builder.append(stream.readUTF());

        int spansCount = stream.readInt();
        int start, end;
        Object span;

        if (spansCount > 0) {
            for (int i = 0; i < spansCount; i++) {
                start = stream.readInt();
                end = stream.readInt();

                // SpanType.valueOf throws IllegalArgumentException for a name that is not one of
                // the enum constants.
                SpanType type = SpanType.valueOf(stream.readUTF());
                span = null;

                switch (type) {
                    case StyleSpan:
                        span = new StyleSpan(stream.readInt());
                        break;

                    case RelativeSizeSpan:
                        span = new RelativeSizeSpan(stream.readFloat());
                        break;

                    case AlignmentSpan:
                        span = new AlignmentSpan.Standard(Layout.Alignment.values()[stream.readInt()]);
                        break;

                    case NoteSpan:
                        span = new NoteSpan((NoteReference)stream.readObject());
                        break;
                }

                // Every restored span gets SPAN_EXCLUSIVE_EXCLUSIVE flags, whatever flags it had
                // when it was written.
                if (span != null)
                    builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Returns an immutable SpannedString copy of the builder.
        return SpannedString.valueOf(builder);
    }

}
