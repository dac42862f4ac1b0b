/*
 * Abstract Service base that declares no members of its own.
 */
package com.example.tellwin.base;

import android.app.Service;

public abstract class BaseService extends Service {
}
