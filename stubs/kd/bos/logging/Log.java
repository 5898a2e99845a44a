// Stand-in of the platform's log; the project only obtains it.
package kd.bos.logging;

public class Log {
}
