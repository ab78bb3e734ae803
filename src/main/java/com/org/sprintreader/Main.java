package com.org.sprintreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The file chooser that Open book starts. It lists the folders and files of the device's storage,
 * opens a folder when it is tapped ("../" goes up) and ends on a file with result code 100 and the
 * file's path in the extra "path".
 */
public class Main extends Activity
{
	private File root;
	private ListView listView;
	private ArrayList<File> files = new ArrayList<File>();

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		listView = new ListView(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				File file = files.get(position);
				if (file.isDirectory())
				{
					showFolder(file);
				}
				else
				{
					setResult(100, new Intent().putExtra("path", file.getPath()));
					finish();
				}
			}
		});
		setContentView(listView);
		showFolder(root);
	}

	private void showFolder(File folder)
	{
		files.clear();
		ArrayList<String> names = new ArrayList<String>();
		if (!folder.equals(root))
		{
			files.add(folder.getParentFile());
			names.add("../");
		}
		File[] children = folder.listFiles();
		if (children != null)
		{
			Arrays.sort(children);
			for (File child : children)
			{
				files.add(child);
				names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
			}
		}
		setTitle(folder.getPath());
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
