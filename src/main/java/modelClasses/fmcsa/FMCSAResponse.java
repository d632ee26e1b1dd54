package modelClasses.fmcsa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The FMCSA's answer to an ELD output file submission: its status and submission id.
 */
public class FMCSAResponse {

    private String status;
    private String submissionId;
    private String message;
    /** Seconds since the epoch when the answer came. */
    private long timestamp;

    /** Reads the Submit response of the FMCSA's SOAP service. */
    public void parseXML(String xml) {
        status = element(xml, "Status");
        submissionId = element(xml, "SubmissionId");
        message = element(xml, "Message");
    }

    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</(?:\\w+:)?" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    public String getStatus() {
        return status;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
