function showSolved(n, solved) {
  var pic = document.getElementById('pic' + n), text = document.getElementById('text' + n);
  if (!pic || !text) return;
  pic.className = solved ? '' : 'hidden';
  text.className = solved ? 'hidden' : '';
}
function showChapter(first, last) {
  if (typeof Android === 'undefined') return;
  var page = 0, i;
  try {
    var data = JSON.parse(Android.puzzData());
    page = data[0];
    if (data[1] > 0) first = data[1];
    for (i = 2; i < data.length; i++) showSolved(first + i - 2, data[i] == 1);
  } catch (e) {
    var flags = String(Android.solvedPuzzles()).split(',');
    for (i = first; i <= last; i++) showSolved(i, flags[i] == '1');
  }
  if (page > 0) {
    var el = document.getElementById('alice' + page);
    if (el) el.scrollIntoView();
  }
}
