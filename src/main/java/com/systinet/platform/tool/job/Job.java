package com.systinet.platform.tool.job;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.tool.ToolException;

import java.util.List;

/**
 * A job that a runner starts: it processes the given parameters and selected artifacts and
 * tells how it ended.
 */
public interface Job {

    /**
     * Runs the job.
     *
     * @param parameters parameters of this run
     * @param selectedArtifactsUuids artifacts selected for this run
     * @return how the run ended
     * @throws ToolException if the run fails
     */
    Result process(List<JobParameter> parameters, Iterable<Uuid> selectedArtifactsUuids) throws ToolException;

    /**
     * How a run ended: a status code and a message.
     */
    class Result {

        private final int code;

        private final String message;

        /**
         * Creates the result of a run.
         */
        public Result(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * @return the status code
         */
        public int getCode() {
            return code;
        }

        /**
         * @return the message
         */
        public String getMessage() {
            return message;
        }
    }

    /**
     * A named parameter of a run.
     */
    class JobParameter {

        private final String name;

        private final String value;

        /**
         * Creates a parameter.
         */
        public JobParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }
}
