/*
 * Pushes audio through an ordered list of AudioProcessors, where each active stage reads the
 * pending output of the one before it. configure must run before queueInput or isEnded: it flushes
 * every processor, keeps only the active ones and sizes outputs to match them. queueInput then
 * repeats passes until nothing moves. Two chains are equal when they hold the same processor
 * instances in the same order.
 */
package app.galretec.util;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.util.Assertions;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import com.google.common.collect.ImmutableList;

public final class AudioProcessorChain {
    public final ImmutableList<AudioProcessor> processors;
    /**
     * The processors that reported isActive at the last configure, kept in their original order;
     * index i here matches outputs[i].
     */
    public final ArrayList activeProcessors;
    /**
     * Each stage's output that the next stage, or the caller for the last one, has not consumed
     * yet.
     */
    public ByteBuffer[] outputs;
    public boolean ended;

    public AudioProcessorChain(ImmutableList<AudioProcessor> event) {
        this.processors = event;
        this.activeProcessors = new ArrayList();
        this.outputs = new ByteBuffer[0];
        AudioFormat audioFormat = AudioFormat.NOT_SET;
        this.ended = false;
    }

    /**
     * Each active processor maps the running duration, starting from zero. The assertion rejects a
     * stage that maps it below zero. The first getOutput for each stage is captured afterwards so
     * outputs never holds null.
     */
    public final void configure() {
        StreamPosition position = StreamPosition.ZERO;
        ArrayList active = this.activeProcessors;
        active.clear();
        this.ended = false;
        long timeUs = position.timeUs;
        int i = 0;
        while (true) {
            ImmutableList<AudioProcessor> event = this.processors;
            if (i >= event.size()) {
                break;
            }
            AudioProcessor audioProcessor = (AudioProcessor) event.get(i);
            new StreamPosition(timeUs);
            audioProcessor.flush();
            if (audioProcessor.isActive()) {
                timeUs = audioProcessor.getDurationAfterProcessorApplied(timeUs);
                Assertions.checkState(timeUs >= 0L);
                active.add(audioProcessor);
            }
            i++;
        }
        this.outputs = new ByteBuffer[active.size()];
        for (int i2 = 0; i2 <= getLastIndex(); i2++) {
            this.outputs[i2] = ((AudioProcessor) active.get(i2)).getOutput();
        }
    }

    /**
     * Is -1 when no processor is active, so loops over outputs then run zero times.
     */
    public final int getLastIndex() {
        return this.outputs.length - 1;
    }

    /**
     * Needs the ended flag, the last active stage ended and its output drained. It indexes the
     * last stage, so it assumes at least one active processor.
     */
    public final boolean isEnded() {
        if (this.ended) {
            ArrayList active = this.activeProcessors;
            if (((AudioProcessor) active.get(getLastIndex())).isEnded() && !this.outputs[getLastIndex()].hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasActive() {
        return !this.activeProcessors.isEmpty();
    }

    /**
     * A stage whose output is still unread is skipped, which holds back upstream data until
     * downstream takes it. A stage that has ended and drained passes end of stream on to the next
     * one.
     */
    public final void queueInput(ByteBuffer input) {
        boolean progressed = true;
        while (progressed) {
            progressed = false;
            for (int i = 0; i <= getLastIndex(); i++) {
                boolean hasRemaining = this.outputs[i].hasRemaining();
                ArrayList active = this.activeProcessors;
                if (!hasRemaining) {
                    AudioProcessor audioProcessor = (AudioProcessor) active.get(i);
                    if (audioProcessor.isEnded()) {
                        if (!this.outputs[i].hasRemaining() && i < getLastIndex()) {
                            ((AudioProcessor) active.get(i + 1)).queueEndOfStream();
                        }
                    } else {
                        // The first stage reads the caller's input, or EMPTY_BUFFER once that
                        // input is used up, so it can still flush data it has buffered.
                        ByteBuffer source = i > 0 ? this.outputs[i - 1] : input.hasRemaining() ? input : AudioProcessor.EMPTY_BUFFER;
                        long remaining = source.remaining();
                        audioProcessor.queueInput(source);
                        this.outputs[i] = audioProcessor.getOutput();
                        // A pass counts as progress if the stage consumed bytes or produced
                        // output. If source drops from 1024 to 512 remaining, 512 bytes were taken
                        // and another pass follows.
                        progressed |= remaining - source.remaining() > 0 || this.outputs[i].hasRemaining();
                    }
                }
            }
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioProcessorChain)) {
            return false;
        }
        AudioProcessorChain other = (AudioProcessorChain) obj;
        ImmutableList<AudioProcessor> event = this.processors;
        if (event.size() != other.processors.size()) {
            return false;
        }
        for (int i = 0; i < event.size(); i++) {
            // Compares references, not equals, so equal but distinct processors make the chains
            // unequal.
            if (event.get(i) != other.processors.get(i)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return this.processors.hashCode();
    }
}
