package net.torrario.framework;

class FilePath {
	/*
	 * 拡張子と親フォルダを除いた名前のみのファイル名を取得する
	 * @param path 基準となるファイルのフルパス
	 * @return ファイル名
	 */
	public static String getName(String path) {
		int begin = path.lastIndexOf('/');
		int end = path.lastIndexOf('.');
		if (begin == -1) {
			begin = 0;
		} else {
			begin++;
		}
		// A dot before the name, as in "a.b/c", is no extension.
		if (end < begin) {
			end = path.length();
		}
		// For "dir/movie.mp4" this gives "movie"; for "name" with no slash or dot it gives "name".
		return path.substring(begin, end);
	}

	/*
	 * 拡張子付きのファイル名を取得する
	 * @param path 基準となるファイルのフルパス
	 * @return 拡張子付きのファイル名
	 */
	public static String getNameExt(String path) {
		int begin = path.lastIndexOf('/');

		if (begin == -1) {
			begin = 0;
		} else {
			begin++;
		}
		return path.substring(begin);
	}
}
