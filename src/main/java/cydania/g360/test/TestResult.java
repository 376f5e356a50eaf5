/*
 * Holds one test's outcome for display: its name, a description that grows line by line through
 * appendDetails, a Result of Successful, Skipped or Error, and an execution time that
 * getReadableTime formats.
 */
package cydania.g360.test;

import cydania.g360.interfaces.IHasName;

public class TestResult implements IHasName {

    enum Result {
        Successful,
        Skipped,
        Error
    }

    private String description;
    private String name;
    private Result result;
    private long executionTime;

    public TestResult(Class<?> clazz) {
        name = clazz.getName();
    }

    public TestResult(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void appendDetails(String additionalDetails) {
        // Each addition starts with a newline, so details appear on separate lines after the
        // description.
        description += ("\n" + additionalDetails);
    }

    @Override
    public String getName() {
        return name;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setResult(boolean result) {
        this.result = (result) ? Result.Successful : Result.Error;
    }

    public boolean wasSuccessful() {
        // A result that was never set counts as not successful.
        return (result != null && result == Result.Successful);
    }

    /**
     * Merges another result: its description is appended and its outcome replaces this one.
     */
    public void update(TestResult otherResult) {
        appendDetails(otherResult.getDescription());
        setResult(otherResult.getResult());
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public String getReadableTime() {
        if (executionTime < 1000) {
            return executionTime + " ms";
        } else {
            // For 2345, s = 2 and ms = 2345 - 2000 = 345, giving "2 s 345 ms"; a value under 1000
            // such as 999 gives "999 ms".
            int s = (int) (executionTime / 1000);
            int ms = (int) (executionTime - ((s) * 1000));
            return String.format("%d s %s ms", s, ms);
        }
    }

    @Override
    public String toString() {
        return String.format("Name [%s] - [%s]", name, result.name());
    }
}
