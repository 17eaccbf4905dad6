package ralrovo.exception;

/**
 * Thrown when there was an issue manipulating container(s)
 */
public class ContainerManagerException extends RalrovoException {

    /**
     * @param throwable is the cause of the exception
     */
    public ContainerManagerException(Throwable throwable) {
        // The base constructor leaves the text null. Use the nested types for displayable
        // failures.
        super(throwable);
    }

    /**
     * The container is not in the containers' list.
     */
    public static class ContainerNotAdded extends ContainerManagerException {

        /**
         * @param throwable is the cause of the exception
         */
        public ContainerNotAdded(Throwable throwable) {
            // This is raised on removal, when the container is not present in the list.
            super(throwable);
            this.description = "Cannot remove container from array.";
            this.message = "Container is not in array.";
            this.recoverySuggestion = "Remove a different container.";
        }
    }

    /**
     * A container with that UUID is already in the containers' list.
     */
    public static class ContainerAlreadyAdded extends ContainerManagerException {

        /**
         * @param throwable is the cause of the exception
         */
        public ContainerAlreadyAdded(Throwable throwable) {
            // Duplicates are detected by UUID, so a different container object with the same UUID
            // is still rejected.
            super(throwable);
            this.description = "Cannot add container to array.";
            this.message = "Container with that UUID is already in array.";
            this.recoverySuggestion = "Add a different container.";
        }
    }

    /**
     * Unknown container manager error.
     */
    public static class Unknown extends ContainerManagerException {

        /**
         * @param throwable is the cause of the exception
         */
        public Unknown(Throwable throwable) {
            // This type carries no specific reason. Look at the wrapped cause for details.
            super(throwable);
            this.description = "Unknown container manager error.";
            this.message = "Unknown failure reason.";
            this.recoverySuggestion = "Check underlying error key.";
        }
    }
}
