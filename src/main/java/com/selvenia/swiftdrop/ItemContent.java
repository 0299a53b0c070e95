/*
 * Supplies the per-item content of a lazy list that shows SharedFile cards. The boxed invoke
 * unboxes its arguments and forwards them to the int overload. That overload works out which
 * arguments changed, then either renders SharedFileCard for items[index] inside a replace group or
 * skips to the group's end.
 */
package com.selvenia.swiftdrop;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class ItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<SharedFile> items;

    public ItemContent(List<SharedFile> items) {
        this.items = items;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller's bits under mask 6 are clear, the composer is asked whether scope
        // changed, giving 4 if it did and 2 if not. The index is marked with 32 or 16 in the same
        // way.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body is skipped only when dirty masked with 0x93 equals 0x92. For example, changed=0
        // with both arguments unchanged gives dirty 0x12, which is not 0x92, so the card still
        // renders.
        if (composer.shouldExecute((dirty & 0x93) != 0x92, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The index must lie within items, because List.get throws on an out-of-range index.
            SharedFile file = items.get(index);
            composer.startReplaceGroup(-614110928);
            ComposerKt.sourceInformation(composer, "CN(file)*127@6541L20:PeerHopperScreen.kt#vgfd50");
            PeerHopperScreenKt.SharedFileCard(file, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
