package org.galvirio.ccs.subsystems.fcs.common;

/**
 * extends interface EPOS controller with functions specific to the online
 * clamp.
 *
 */
public interface EPOSControllerForOnlineClamp extends EPOSControllerWithBrake {

      /**
       * Homing state can be set, reset, or refreshed from the controller status word.
       */
      void homing();
      boolean isHomingDone();
      void resetHoming();
      void setHomingDone();
      void updateHomingFromControllerStatusWord();


}
