/*
 * Receives the events that IRProtocolConnection's handler delivers: bind, error code, progress,
 * empty result, and readouts finished as an id or a JSON object.
 */
package de.pridevo.ir.protocol;

import org.json.JSONObject;

public interface IRCallback {
	void onIRProtocolBind();

	void onIRProtocolError(int error);
	
	void onIRProtocolProgress(int progress);
	
	void onIRProtocolEmpty();

	void onIRProtocolFinishedEBTM(long id);

	void onIRProtocolFinishedJSON(JSONObject measurement);
	
}
