// Stand-in of the platform's list export event; the list export is the platform's and is not rebuilt.
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
}
