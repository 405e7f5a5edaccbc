/*
 * Decides for each error whether to show a message, log the user out or stay silent, then logs
 * what it handled.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.errors.NetworkError;

public class ErrorServiceImpl implements ErrorService {
	private final SystemService systemService;
	private final MessageService messageService;
	private final LoginService loginService;

	public ErrorServiceImpl(
		SystemService systemService,
		MessageService messageService,
		LoginService loginService
	) {
		this.systemService = systemService;
		this.messageService = messageService;
		this.loginService = loginService;
	}

	@Override
	public void defaultErrorHandler(Object e) {
		boolean log;

		// Offline errors are neither shown nor logged; a 401 logs the user out without a message;
		// other network errors show the localized message if present, else the generic string.
		if (e instanceof NetworkError) {
			NetworkError error = (NetworkError) e;
			if (error.isOfflineError()) {
				log = false;
			} else {
				if (error.getStatusCode() == 401) {
					loginService.logout();
				} else {
					if (error.getLocalizedErrorMessage() != null) {
						messageService.showErrorMessage(error.getLocalizedErrorMessage());
					} else {
						messageService.showErrorMessage(R.string.network_error_generic);
					}
				}

				log = true;
			}
		} else {
			messageService.showErrorMessage(R.string.network_error_generic);
			log = true;
		}

		// Throwables go to the error log with their stack trace; other non-null values are logged
		// through toString.
		if (log) {
			if (e instanceof Throwable) {
				Throwable t = (Throwable) e;
				systemService.logError("Network error:", t);
				t.printStackTrace();
			} else if (e != null) {
				systemService.log("Network error: %s", e.toString());
			}
		}
	}

	@Override
	public Promise.Callback<Object> defaultErrorHandler() {
		return new Promise.Callback<Object>() {
			@Override
			public Object run(Object error) {
				defaultErrorHandler(error);
				// Returning a rejection keeps the chain rejected, so later handlers still see the
				// error after the message is shown.
				return Promise.reject(error);
			}
		};
	}
}
