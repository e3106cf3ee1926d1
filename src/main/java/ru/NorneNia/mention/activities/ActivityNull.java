/*
 * Empty activity that adds nothing beyond BaseActivity's plain startup.
 */
package ru.NorneNia.mention.activities;

public class ActivityNull extends BaseActivity {
}
