/*
 * Checked exception for deployment failures; it carries at most a message and no other state.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Errors related to deployment
 */
public class DeploymentError extends Exception
{

    public DeploymentError()
    {
    }
    
    public DeploymentError(String msg)
    {
        super(msg);
    }
}
