/*
 * Stand-in for Kettle 4's RepositoryDialogInterface: an empty marker type.
 */
package org.pentaho.di.ui.repository.dialog;

public interface RepositoryDialogInterface {
}
