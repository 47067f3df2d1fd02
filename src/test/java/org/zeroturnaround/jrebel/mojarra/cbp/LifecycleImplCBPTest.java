/*
 * Checks that LifecycleImplCBP.getClearedArrayList keeps only the CdiPhaseListener instance from a
 * mixed list, dropping a plain Object and a String.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.apache.myfaces.extensions.cdi.jsf.CdiPhaseListener;
import org.junit.Test;

public class LifecycleImplCBPTest {

  @Test
  public void onlyMyFacesCdiListenersAreKept() {
    Object cdi = new CdiPhaseListener();
    assertEquals(Collections.singletonList(cdi),
        LifecycleImplCBP.getClearedArrayList(Arrays.asList(new Object(), cdi, "listener")));
  }
}
