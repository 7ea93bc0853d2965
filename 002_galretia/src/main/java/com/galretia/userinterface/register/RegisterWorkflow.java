package com.galretia.userinterface.register;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceRepository;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;

import org.eclipse.swt.widgets.Shell;

/**
 * The Class RegisterWorkflow.
 *
 */
public abstract class RegisterWorkflow {

	/** The Constant DAYSTOMS. */
	private static final long DAYSTOMS = 24 * 60 * 60 * 1000;

	/** The default (min) number of allowed days before expiring. */
	protected static final int DEFAULT_ALLOWEDDAYS = 5;

	/** Code to execute on success. */
	private Runnable execOnSuccess;

	/** Code to execute on expiration. */
	private Runnable execOnExpiration;

	/** Code to execute when prompting the user what to do. */
	private Runnable execOnPrompt;

	/** Is registration expired ?. */
	private boolean expired = false;

	/** The min number of days before expiring. */
	private int expiresIn = -1;

	// Workflow steps

	/**
	 * Execute.
	 *
	 * @param parentShell
	 *            the parent shell
	 * @param theRepositories
	 *            the repositories
	 * @param closeIfRegistered
	 *            the close if registered
	 */
	public abstract void execute(Shell parentShell, AllRepositories theRepositories, boolean closeIfRegistered);

	// Getters and setters
	/**
	 * Gets the code to run when registration is expired.
	 *
	 * @return the code to run when registration is expired
	 */
	public final Runnable getExecOnExpiration() {
		return this.execOnExpiration;
	}

	/**
	 * Sets the code to run when registration is expired.
	 *
	 * @param theExecAfterRegistrationFailure
	 *            the code to run when registration is expired
	 */
	public final void setExecOnExpiration(final Runnable theExecAfterRegistrationFailure) {
		this.execOnExpiration = theExecAfterRegistrationFailure;
	}

	/**
	 * Gets the code to run when registration is valid.
	 *
	 * @return the code to run when registration is valid
	 */
	public final Runnable getExecOnSuccess() {
		return this.execOnSuccess;
	}

	/**
	 * Sets the code to run when registration is valid.
	 *
	 * @param theExecAfterValidRegistration
	 *            the code to run when registration is valid
	 */
	public final void setExecOnSuccess(final Runnable theExecAfterValidRegistration) {
		this.execOnSuccess = theExecAfterValidRegistration;
	}

	/**
	 * Gets the code to run when prompting user to register.
	 *
	 * @return the code to run when prompting user to register
	 */
	public final Runnable getExecOnPrompt() {
		return this.execOnPrompt;
	}

	/**
	 * Sets the code to run when prompting user to register.
	 *
	 * @param theExecBeforePromptRegister
	 *            the code to run when prompting user to register
	 */
	public final void setExecOnPrompt(final Runnable theExecBeforePromptRegister) {
		this.execOnPrompt = theExecBeforePromptRegister;
	}

	// setters
	/**
	 * Sets the number of days before expiration date.
	 *
	 * @param theExpirationDays
	 *            the new expiration
	 */
	protected final void setExpiration(final int theExpirationDays) {
		// Negative days means no expiry. Zero makes the expiration date equal the first run date,
		// which counts as expired once that moment is not in the future.
		if (theExpirationDays >= 0) {
			// get first run date, add minimum number of days
			final Calendar theExpirationDate = Calendar.getInstance();
			// Days are added as calendar days to the first run date, keeping its time of day.
			theExpirationDate.setTime(SystemProperties.getInstance().getFirstRunDate());
			theExpirationDate.add(Calendar.DAY_OF_MONTH, theExpirationDays);

			// get current time
			final Calendar theCurrentDate = Calendar.getInstance();

			// compare
			final int theDaysLeft;

			// expiration date is not after today's date
			if (!theExpirationDate.after(theCurrentDate)) {
				// expired
				this.expired = true;
				// Expired also reports 0 days left rather than a negative count.
				theDaysLeft = 0;
			} // expired
			else {
				// compute remaining number of days
				theDaysLeft = (int) Math.ceil((theExpirationDate.getTimeInMillis() - theCurrentDate.getTimeInMillis()) / (DAYSTOMS)) + 1;

				// not expired
				this.expired = false;
			}// not expired

			// minimum number of days left
			this.expiresIn = theDaysLeft;
		}
		// No duration filter (so registration will NOT expires).
		else {
			// No expiry: -1 tells the dialog not to show a remaining day count.
			this.expired = false;
			// do not show remaining number of days
			this.expiresIn = -1;
		}
	}

	// getters
	/**
	 * Checks if is expired.
	 *
	 * @return true, if is expired
	 */
	public final boolean isExpired() {
		return this.expired;
	}

	/**
	 * Sets the expired.
	 *
	 * @param theExpired
	 *            the expired to set
	 */
	public final void setExpired(final boolean theExpired) {
		this.expired = theExpired;
	}

	/**
	 * Gets the min number of days before expiration.
	 *
	 * @return the min number days before expiration
	 */
	public final int getExpiresIn() {
		return this.expiresIn;
	}

	// create dialogs etc.
	/**
	 * Instantiate an new register dialog.
	 *
	 * @param parentShell
	 *            the parent shell
	 * @param theRepositories
	 *            the repositories
	 * @return the register dialog
	 */
	public RegisterDialog newRegisterDialog(final Shell parentShell, final AllRepositories theRepositories) {

		// An optional custom class name. It must be a RegisterDialog with a public (Shell,
		// DeviceRepository) constructor.
		final String theDialogName = SystemProperties.getInstance().getCustomProperty("RegDialogClass");

		if ((theDialogName != null) && (theDialogName.length() > 0)) {

			RegisterDialog customDialog = null;
			try {
				@SuppressWarnings("rawtypes")
				final Class theClass = Class.forName(theDialogName);
				@SuppressWarnings({ "unchecked", "rawtypes" })
				final Constructor theConstructor = theClass.getConstructor(Shell.class, DeviceRepository.class);
				customDialog = (RegisterDialog) theConstructor.newInstance(parentShell, theRepositories.getDeviceRepository());
			} // try
			catch (final ClassNotFoundException ignore) {
				// ignore
			} // catch
			catch (final IllegalArgumentException ignore) {
				// ignore
			} // IllegalArgumentException
			catch (final InstantiationException ignore) {
				// ignore
			} // catch
			catch (final IllegalAccessException ignore) {
				// ignore
			} // catch
			catch (final InvocationTargetException ignore) {
				// ignore
			} // catch
			catch (final SecurityException ignore) {
				// ignore
			} // catch
			catch (final NoSuchMethodException ignore) {
				// ignore
			} // catch

			// Any of the caught reflection failures leaves customDialog null.
			if (customDialog != null) {
				return customDialog;
			}
			System.err.println("Could not open register dialog box.");
			// A configured but unusable class ends the process with -1 instead of falling back to
			// the generic dialog.
			System.exit(-1);
		} // if filterclass filelength >0

		// default: generic
		return new RegisterDialogGeneric(parentShell, theRepositories.getDeviceRepository());
	}

	// Methods

	/**
	 * Alert the user that the registration has expired.
	 *
	 * @param parentShell
	 *            the parent shell
	 */
	public abstract void alertRegisterExpired(Shell parentShell);
}
