// Stand-in of the platform's scheduler: the scheduler is not rebuilt; dispatched jobs are kept, none is run.
package kd.bos.schedule.executor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.schedule.api.JobInfo;

public class JobClient {
	private static final List<JobInfo> DISPATCHED = new CopyOnWriteArrayList<>();

	public static void dispatch(JobInfo jobInfo) {
		DISPATCHED.add(jobInfo);
	}

	public static List<JobInfo> getDispatched() {
		return DISPATCHED;
	}
}
