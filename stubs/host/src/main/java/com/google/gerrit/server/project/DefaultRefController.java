// Stands in for the patched Gerrit host: the host's own ref permission checks. Stock Gerrit keeps
// them as private methods of RefControl, so they are called there by reflection on the RefControl
// of the ref.
package com.google.gerrit.server.project;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultRefController implements RefController {
  public interface Factory extends RefControllerFactory {
    @Override
    DefaultRefController create(ProjectControl projectControl, EffectiveControl effective);
  }

  private static final Method DO_CAN_PERFORM =
      method("doCanPerform", String.class, boolean.class, boolean.class);
  private static final Method CAN_FORCE_PERFORM = method("canForcePerform", String.class);
  private static final Method IS_FORCE_BLOCKED = method("isForceBlocked", String.class);

  private static Method method(String name, Class<?>... args) {
    try {
      Method m = RefControl.class.getDeclaredMethod(name, args);
      m.setAccessible(true);
      return m;
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("RefControl." + name + " not found", e);
    }
  }

  private final EffectiveControl effective;
  private final RefControl refControl;

  @Inject
  DefaultRefController(@Assisted ProjectControl projectControl,
      @Assisted EffectiveControl effective) {
    this.effective = effective;
    this.refControl = projectControl.controlForRef(effective.refName);
  }

  @Override
  public boolean doCanPerform(String permissionName, boolean isChangeOwner, boolean blockOnly) {
    return call(DO_CAN_PERFORM, permissionName, isChangeOwner, blockOnly);
  }

  @Override
  public boolean canForcePerform(String permissionName) {
    return call(CAN_FORCE_PERFORM, permissionName);
  }

  @Override
  public boolean isForceBlocked(String permissionName) {
    return call(IS_FORCE_BLOCKED, permissionName);
  }

  @Override
  public EffectiveControl getEffective() {
    return effective;
  }

  private boolean call(Method m, Object... args) {
    try {
      return (Boolean) m.invoke(refControl, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new IllegalStateException(cause);
    }
  }
}
