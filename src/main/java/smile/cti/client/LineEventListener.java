package smile.cti.client;

/**
 * Told of each change of a call line.
 */
public interface LineEventListener
{
	void stateChanged(LineInfo line);

	void setRecording(LineInfo line, boolean recording);
}
