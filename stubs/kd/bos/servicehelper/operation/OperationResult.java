// Stand-in of the platform's operation result: the error messages and the records that went through.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<String> messages = new ArrayList<>();
	private final List<Object> successPkIds = new ArrayList<>();

	public boolean isSuccess() {
		return messages.isEmpty();
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	@Override
	public String toString() {
		return "success=" + isSuccess() + ", passed=" + successPkIds + ", messages=" + messages;
	}
}
