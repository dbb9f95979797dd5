package weblogic.utils;

import java.util.Map;

public class StackTraceUtils
{
  /**
   * Prints the stack of every live thread to standard out.
   */
  public static void dumpAllStacks() {
    // This is a snapshot; threads started later are missing, and the order is the map's.
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      // Only name and state are printed per thread; lock and monitor details are not.
      System.out.println("\"" + entry.getKey().getName() + "\" " + entry.getKey().getState());
      for (StackTraceElement element : entry.getValue())
        System.out.println("\tat " + element);
      System.out.println();
    }
  }
}
